/*
 * Lazily creates a single REST client shared by all callers, with its base address read once, at
 * first use, from the bsp.rest.url setting.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.roa.util.restclient.HttpRestful;
import com.huawei.bsp.roa.util.restclient.Restful;

/**
 * 共享的REST客户端，基地址取自配置bsp.rest.url
 */
public final class RestfulProxy {

    private static final String REST_URL_KEY = "bsp.rest.url";

    private static volatile Restful restful;

    private RestfulProxy() {
    }

    /**
     * @return 共享的REST客户端
     */
    public static Restful getRestful() {
        // Double-checked locking: the volatile field and the second check inside the lock stop
        // racing first calls from building two clients.
        if (restful == null) {
            synchronized (RestfulProxy.class) {
                if (restful == null) {
                    restful = new HttpRestful(SystemUtil.getProperty(REST_URL_KEY));
                }
            }
        }
        return restful;
    }
}
