/*
 * Mutable box for one value of type T. It holds null until set is called.
 */
package com.obroro.xiaolong.util;

/**
 * 持有一个可替换的引用，例如多次请求共用的同一个 Toast
 */
public class Refer<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
