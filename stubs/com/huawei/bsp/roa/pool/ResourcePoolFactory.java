// Stand-in for the ROA framework (REST host): the named pools of registered resources.
package com.huawei.bsp.roa.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourcePoolFactory {

    private static final Map<String, RestServicePool> POOLS = new ConcurrentHashMap<>();

    private ResourcePoolFactory() {
    }

    public static RestServicePool getRestServicePool(String name) {
        return POOLS.computeIfAbsent(name, key -> new RestServicePool());
    }
}
