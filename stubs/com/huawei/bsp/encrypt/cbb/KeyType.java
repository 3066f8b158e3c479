// Stand-in for the platform's cipher module (KeyType).
package com.huawei.bsp.encrypt.cbb;

public enum KeyType {
    LOCAL
}
