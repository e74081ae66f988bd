/*
 * Thin wrapper over StringRedisTemplate for string keys and values. It covers writes with a fixed
 * expiry, reads, existence checks, deletion and pattern search by SCAN.
 */
package com.brameto.moiiom.wcs.util;

import com.brameto.moiiom.wcs.business.common.AutomaticDefines;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 键值操作（键和值都以字符串保存）
 */
@Component
public class RedisServices {

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    /**
     * 写入键值，TASK_RENEW_TIME_OUT 后过期
     */
    public void setValueByTimeOut(String key, String value) {
        // The expiry is AutomaticDefines.TASK_RENEW_TIME_OUT read as milliseconds, and writing the
        // key again restarts the timer.
        stringRedisTemplate.opsForValue().set(key, value, AutomaticDefines.TASK_RENEW_TIME_OUT, TimeUnit.MILLISECONDS);
    }

    /**
     * 用 SCAN 找出匹配 pattern 的所有键
     */
    public Set<String> getKeysByPatternUsingScan(String pattern) {
        Set<String> keys = new HashSet<>();
        // count(1000) is a hint for each Redis step and does not limit the results. The cursor
        // keeps stepping until it has walked the whole keyspace.
        ScanOptions options = ScanOptions.scanOptions().match(pattern).count(1000).build();
        try (Cursor<String> cursor = stringRedisTemplate.scan(options)) {
            // SCAN may return a key more than once, and the HashSet removes those duplicates.
            cursor.forEachRemaining(keys::add);
        }
        return keys;
    }

    public boolean isKey(String key) {
        // hasKey returns a Boolean that may be null, and null counts as absent.
        return Boolean.TRUE.equals(stringRedisTemplate.hasKey(key));
    }

    public String getKey(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }

    public void removeKey(String key) {
        stringRedisTemplate.delete(key);
    }
}
