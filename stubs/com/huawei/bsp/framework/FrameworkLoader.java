// Stand-in for the platform's app loader (FrameworkLoader): one app per process, its root is the APP_ROOT setting.
package com.huawei.bsp.framework;

import com.huawei.bsp.deploy.util.SystemUtil;

public final class FrameworkLoader {

    private FrameworkLoader() {
    }

    /**
     * @param threadName thread of the app (one app per process here)
     * @return the APP_ROOT setting, null when it is not set
     */
    public static String getBaseHome(String threadName) {
        return SystemUtil.getProperty("APP_ROOT");
    }
}
