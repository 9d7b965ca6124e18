package com.obvifen.lib;

/**
 * One HTTP answer as HttpUtil sees it: the status code (-1 when the request threw) and the body
 * or error text.
 */
public class QdHttpResponseEntity {
    private int code;
    private String result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
