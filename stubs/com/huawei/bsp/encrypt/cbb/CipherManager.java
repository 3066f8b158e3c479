// Stand-in for the platform's cipher module (CipherManager): the "cipher text" is Base64, decoded here.
package com.huawei.bsp.encrypt.cbb;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

public final class CipherManager {

    private static final CipherManager INSTANCE = new CipherManager();

    private CipherManager() {
    }

    public static CipherManager getInstance() {
        return INSTANCE;
    }

    public char[] decryptV2(char[] cipherText, KeyType keyType, String domain) throws CipherException {
        try {
            byte[] plain = Base64.getDecoder().decode(new String(cipherText));
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            return Arrays.copyOf(chars.array(), chars.limit());
        } catch (IllegalArgumentException e) {
            throw new CipherException("bad cipher text", e);
        }
    }
}
