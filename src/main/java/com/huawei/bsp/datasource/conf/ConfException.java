/*
 * Unchecked wrapper for a data source configuration failure, keeping only its cause.
 */
package com.huawei.bsp.datasource.conf;

/**
 * 数据源配置异常
 */
public class ConfException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfException(Throwable cause) {
        super(cause);
    }
}
