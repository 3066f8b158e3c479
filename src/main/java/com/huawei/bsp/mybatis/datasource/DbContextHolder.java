/*
 * Keeps one database name per thread; the mapper proxy sets and restores it, and BspDataSource
 * reads it to choose a source.
 */
package com.huawei.bsp.mybatis.datasource;

public class DbContextHolder {
    private static final ThreadLocal<String> CONTEXT_HOLDER = new ThreadLocal<>();

    public static void setDBName(String dbName) {
        CONTEXT_HOLDER.set(dbName);
    }

    public static String getDBName() {
        return CONTEXT_HOLDER.get();
    }

    public static void clearDBName() {
        CONTEXT_HOLDER.remove();
    }
}
