// Stand-in for the platform's sign-in module (FilterSupport): where the login page is.
package com.huawei.bsp.biz.auth.intercept;

import javax.servlet.http.HttpServletRequest;

public final class FilterSupport {

    private FilterSupport() {
    }

    public static String getLoginUrl(HttpServletRequest req) {
        return req.getContextPath() + "/login";
    }
}
