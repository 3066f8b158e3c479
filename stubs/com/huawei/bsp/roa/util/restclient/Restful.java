// Stand-in for the ROA framework's REST client (Restful): calls on the services behind one base address.
package com.huawei.bsp.roa.util.restclient;

public interface Restful {

    void asyncPut(String path, RestfulParametes params, RestfulAsyncCallback callback);
}
