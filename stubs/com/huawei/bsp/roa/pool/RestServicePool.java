// Stand-in for the ROA framework (REST host): registered resources by full path (context + resource path).
package com.huawei.bsp.roa.pool;

import com.huawei.bsp.roa.common.RestRegisterItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RestServicePool {

    private final Map<String, RestRegisterItem> resources = new ConcurrentHashMap<>();

    public void addResources(Map<String, RestRegisterItem> items) {
        resources.putAll(items);
    }

    public RestRegisterItem getResource(String path) {
        return path == null ? null : resources.get(path);
    }
}
