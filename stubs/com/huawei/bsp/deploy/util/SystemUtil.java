// Stand-in for the platform's deploy module (SystemUtil): reads settings of the process.
package com.huawei.bsp.deploy.util;

public final class SystemUtil {

    private SystemUtil() {
    }

    public static String getenv(String name) {
        return System.getenv(name);
    }

    /**
     * @return the system property, else the environment variable of that name
     */
    public static String getProperty(String key) {
        return System.getProperty(key, System.getenv(key));
    }
}
