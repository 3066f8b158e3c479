// Stand-in for the platform's cipher module (CipherUtil).
package com.huawei.bsp.encrypt.cbb;

import java.util.Arrays;

public final class CipherUtil {

    private CipherUtil() {
    }

    public static void clearArray(char[] array) {
        if (array != null) {
            Arrays.fill(array, '\0');
        }
    }
}
