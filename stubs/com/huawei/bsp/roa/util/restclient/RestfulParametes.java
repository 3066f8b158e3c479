// Stand-in for the ROA framework's REST client (RestfulParametes): the headers and raw body of a request.
package com.huawei.bsp.roa.util.restclient;

import java.util.LinkedHashMap;
import java.util.Map;

public class RestfulParametes {

    private final Map<String, String> headers = new LinkedHashMap<>();

    private String rawData;

    public void putHttpContextHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }
}
