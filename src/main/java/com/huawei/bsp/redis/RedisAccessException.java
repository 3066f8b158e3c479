/*
 * Unchecked exception that carries only a message; RedisProxy raises it when no Redis pool exists.
 */
package com.huawei.bsp.redis;

/**
 * Redis访问异常
 */
public class RedisAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RedisAccessException(String message) {
        super(message);
    }
}
