package com.obroro.xiaolong.model;

/**
 * 接口返回的公共部分：code 为 "10000" 表示成功，codeMsg 为提示信息
 */
public class BaseDTOModel {
    public String code;
    public String codeMsg;
}
