/*
 * Unchecked wrapper that carries a serialization failure as its cause.
 */
package com.huawei.bsp.redis.serializer;

/**
 * 序列化异常
 */
public class SerializeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SerializeException(Throwable cause) {
        super(cause);
    }
}
