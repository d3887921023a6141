/*
 * Generic envelope for a server reply holding a code, a message, typed data and two flags. The
 * constructor defaults message to an unknown-error text and sets noCache and hasNextPage to true,
 * so any of these fields missing from a reply keeps those values.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

public class HttpResult<T> {
    public int code;
    public String message;
    public T data;
    public boolean noCache;
    public boolean hasNextPage;

    public HttpResult() {
        message = "未知错误";
        noCache = true;
        hasNextPage = true;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
