/*
 * Callback that runs one database operation and returns its result, reporting failure by throwing.
 */
package com.huawei.bsp.data;

/**
 * DB操作函数接口。操作成功时返回object，异常时抛出异常。
 */
public interface DBExecutor<T> {
    public T execute();
}
