// Stand-in for the platform's web utilities (HttpUtil).
package com.huawei.bsp.biz.util;

import javax.servlet.http.HttpServletRequest;

public final class HttpUtil {

    private HttpUtil() {
    }

    public static String getSessionId(HttpServletRequest req) {
        return req.getRequestedSessionId();
    }
}
