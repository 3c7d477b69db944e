package com.obroro.xiaolong.model;

/**
 * data 为图片列表的 JSON 数组文本，如 [{"url":"..."},{"url":"..."}]
 */
public class GetPicModel extends BaseDTOModel {
    public String data;

    public String getData() {
        return data;
    }
}
