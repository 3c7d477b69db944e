/*
 * Holds one request's status code. Only 200 to 299 counts as success, so 204 succeeds while 404,
 * 500 and NO_NETWORK (-1) do not.
 */
package com.obroro.xiaolong.http.core;

/**
 * 一次请求的结果：状态码 -1 表示没有网络，500 及以上为服务器错误
 */
public class HttpResponse {
    public static final int NO_NETWORK = -1;
    private final int statusCode;

    public HttpResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
