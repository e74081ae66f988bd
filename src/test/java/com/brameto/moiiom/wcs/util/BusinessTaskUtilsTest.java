/*
 * Checks that node names of the form X<n>Y<n>Z<n> parse into their three numbers, that anything
 * after the Z number is ignored, that the layer is the Z number, and that letters out of order
 * throw.
 */
package com.brameto.moiiom.wcs.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class BusinessTaskUtilsTest {

    @Test
    void nodesParseIntoXYZAndTheirLayer() {
        assertThat(BusinessTaskUtils.getCoXYZFromNodeNo("X12Y3Z2")).containsExactly(12, 3, 2);
        assertThat(BusinessTaskUtils.getCoXYZFromNodeNo("X1Y20Z3-4")).containsExactly(1, 20, 3);
        assertThat(BusinessTaskUtils.getNodeLayer("X7Y7Z5")).isEqualTo(5);
        assertThatThrownBy(() -> BusinessTaskUtils.getCoXYZFromNodeNo("Y1X2Z1")).isInstanceOf(RuntimeException.class);
    }
}
