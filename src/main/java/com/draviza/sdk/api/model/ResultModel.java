package com.draviza.sdk.api.model;

/**
 * Payload of the pay success (7) and pay failure/cancel (8) events.
 */
public class ResultModel {
    private int statusCode;
    private String msg;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * One fixed failure code; the pay screens use 0 for success and 50001 for bad parameters.
     */
    public void setFailCode() {
        this.statusCode = 50002;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
