// Stand-in for the platform's cipher module (CipherException): a text that cannot be decrypted.
package com.huawei.bsp.encrypt.cbb;

public class CipherException extends Exception {

    private static final long serialVersionUID = 1L;

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
