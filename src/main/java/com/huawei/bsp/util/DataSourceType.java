/*
 * Lists the data-source kinds for internal services: read-only, read-write, and REAL_SERVICE.
 */
package com.huawei.bsp.util;

/**
 * 内部服务使用的数据源
 */
public enum DataSourceType {
    /**
     * 只读
     */
    READ,

    /**
     * 读写
     */
    READ_WRITE,

    REAL_SERVICE;
}
