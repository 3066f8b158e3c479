// Stand-in for the ROA framework's REST client (RestfulAsyncCallback): told the answer, or the failure, of a call.
package com.huawei.bsp.roa.util.restclient;

public interface RestfulAsyncCallback {

    void callback(RestfulResponse response);

    void handleExcepion(Throwable ex);
}
