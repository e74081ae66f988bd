/*
 * Builds three shared beans by hand: a JDBC data source from the spring.datasource properties, one
 * HTTP client with fixed timeouts, and a Redisson client for a single Redis server. Each factory
 * method reads its settings through @Value, so a missing required property stops the context from
 * starting.
 */
package com.brameto.moiiom.common.config;

import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import okhttp3.OkHttpClient;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 数据源（SimbaApplication 排除了 DataSourceAutoConfiguration）、HTTP 客户端和 Redisson 客户端
 */
@Configuration
public class SimbaConfig {

    @Bean
    public DataSource dataSource(@Value("${spring.datasource.url}") String url,
                                 @Value("${spring.datasource.username}") String username,
                                 @Value("${spring.datasource.password:}") String password) {
        return DataSourceBuilder.create().url(url).username(username).password(password).build();
    }

    @Bean
    public OkHttpClient okHttpClient() {
        // Connection attempts give up after 3 seconds and reads after 10 seconds, and every call
        // made through OkHttpUtil uses these limits.
        return new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Spring calls shutdown when the context closes, which releases Redisson's connections and
     * threads.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${spring.redis.host}") String host,
                                         @Value("${spring.redis.port}") int port,
                                         @Value("${spring.redis.database:0}") int database) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port).setDatabase(database);
        return Redisson.create(config);
    }
}
