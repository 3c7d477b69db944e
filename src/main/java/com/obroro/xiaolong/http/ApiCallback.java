/*
 * Callers receive a parsed model on the main thread through an anonymous subclass, and ApiHelper
 * uses that subclass's type argument as the parse target.
 */
package com.obroro.xiaolong.http;

import com.obroro.xiaolong.http.core.HttpResponse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 接口回调，类型参数为返回数据解析成的模型
 */
public abstract class ApiCallback<T> {

    protected void onApiCallback(HttpResponse response, T data) {
    }

    /**
     * @param destroy 发起请求的界面已销毁，此时不再回调界面
     */
    public void onApiCallback(HttpResponse response, T data, boolean destroy) {
        if (!destroy) {
            onApiCallback(response, data);
        }
    }

    /**
     * Works only for a direct subclass with a concrete class argument: new
     * ApiCallback<LoginModel>(){} yields LoginModel.class.
     */
    @SuppressWarnings("unchecked")
    Class<T> getDataType() {
        Type type = getClass().getGenericSuperclass();
        return (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
    }
}
