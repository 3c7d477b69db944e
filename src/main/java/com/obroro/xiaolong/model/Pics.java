/*
 * Holds one picture's URL string.
 */
package com.obroro.xiaolong.model;

public class Pics {
    public String url;

    public String getUrl() {
        return url;
    }
}
