/*
 * Declares an empty interface with no methods.
 */
package com.huawei.bsp.biz.rest.push;

public interface IEventService {
}
