/*
 * Checks executeBatch against three kinds of peer: the test peer that answers, a local port with
 * nothing listening, and a server that answers only with status 500. Each batch sends its bodies
 * with a retry count of 2, and the results are read per request through getResults, with a
 * batch-wide isAllHttpSuccess flag.
 */
package com.brameto.moiiom.wcs.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.brameto.moiiom.SimbaTestBase;
import com.brameto.moiiom.common.utils.spring.SpringUtils;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;

class SimpleHttpBatchServiceTest extends SimbaTestBase {

    @Test
    void aBatchSucceedsWhereThePeerAnswersAndGivesUpAfterTheRetriesWhereItCannot() throws Exception {
        SimpleHttpBatchService service = SpringUtils.getBean(SimpleHttpBatchService.class);
        String peer = peerUrl();
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so every connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        SimpleHttpBatchService.BatchResult answered = service.executeBatch(peer + "/rcs/robot/relocateRobot",
                Arrays.asList("{\"n\":1}", "{\"n\":2}"), 2, false);
        SimpleHttpBatchService.BatchResult refused = service.executeBatch("http://127.0.0.1:" + closedPort + "/x",
                Arrays.asList("{\"n\":1}", "{\"n\":2}"), 2, false);

        assertThat(answered.isAllHttpSuccess()).isTrue();
        assertThat(answered.getResults()).extracting(SimpleHttpBatchService.RequestResult::getRawResponse)
                .allMatch(r -> r.contains("\"code\":200"));
        assertThat(PEERS.calls("/rcs/robot/relocateRobot")).hasSize(2);
        assertThat(refused.isAllHttpSuccess()).isFalse();
        assertThat(refused.getResults()).extracting(SimpleHttpBatchService.RequestResult::getError)
                .allMatch(e -> e.startsWith("Max retries (2) reached"));
    }

    @Test
    void anErrorStatusIsAFailureAndIsRetried() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // One first try plus 2 retries uses exactly these three 500 answers, so a count of 3
            // shows that a 500 is retried rather than taken as success.
            for (int i = 0; i < 3; i++) {
                server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"code\":500}"));
            }
            SimpleHttpBatchService.BatchResult failed = SpringUtils.getBean(SimpleHttpBatchService.class)
                    .executeBatch(server.url("/x").toString(), Collections.singletonList("{\"n\":1}"), 2, false);

            assertThat(failed.isAllHttpSuccess()).isFalse();
            assertThat(failed.getResults().get(0).getError()).startsWith("Max retries (2) reached");
            assertThat(server.getRequestCount()).isEqualTo(3);
        }
    }
}
