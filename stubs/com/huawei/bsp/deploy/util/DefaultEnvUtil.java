// Stand-in for the platform's deploy module (DefaultEnvUtil): the app root and locale of this process.
package com.huawei.bsp.deploy.util;

import java.util.Locale;

public final class DefaultEnvUtil {

    private DefaultEnvUtil() {
    }

    /**
     * @return the setting APP_ROOT (system property, else environment variable), else the working directory
     */
    public static String getAppRoot() {
        String root = SystemUtil.getProperty("APP_ROOT");
        return root == null ? System.getProperty("user.dir") : root;
    }

    public static Locale getOssLocale() {
        return Locale.getDefault();
    }
}
