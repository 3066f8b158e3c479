// Stand-in for the platform's app server utilities (IOUtil).
package com.huawei.bsp.as.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtil {

    private IOUtil() {
    }

    public static void closeIgnoringException(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
