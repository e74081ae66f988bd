/*
 * A HashMap used as a reply body. Each instance starts with code and msg, and put returns this so
 * that callers can chain more entries. The success factories use code 200 and error uses 500.
 */
package com.brameto.moiiom.common.utils.sql.core.domain;

import java.util.HashMap;

/**
 * 操作消息提醒：code、msg 以及调用方 put 的其他数据
 */
public class AjaxResult extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public static final String CODE_TAG = "code";
    public static final String MSG_TAG = "msg";
    public static final String DATA_TAG = "data";

    public static final int SUCCESS = 200;
    public static final int ERROR = 500;

    /**
     * 成功应答
     */
    public AjaxResult() {
        this(SUCCESS, "操作成功");
    }

    public AjaxResult(int code, String msg) {
        // super.put is used because the constructor does not need the overridden put.
        super.put(CODE_TAG, code);
        super.put(MSG_TAG, msg);
    }

    public static AjaxResult success() {
        return new AjaxResult();
    }

    public static AjaxResult success(String msg) {
        return new AjaxResult(SUCCESS, msg);
    }

    public static AjaxResult error(String msg) {
        return new AjaxResult(ERROR, msg);
    }

    @Override
    public AjaxResult put(String key, Object value) {
        // Returning this allows chains such as AjaxResult.success().put(DATA_TAG, list).
        super.put(key, value);
        return this;
    }
}
