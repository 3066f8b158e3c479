// Stand-in for the ROA framework's REST client (RestfulResponse): the status and body of an answer.
package com.huawei.bsp.roa.util.restclient;

public class RestfulResponse {

    private final int status;

    private final String responseContent;

    public RestfulResponse(int status, String responseContent) {
        this.status = status;
        this.responseContent = responseContent;
    }

    public int getStatus() {
        return status;
    }

    public String getResponseContent() {
        return responseContent;
    }
}
