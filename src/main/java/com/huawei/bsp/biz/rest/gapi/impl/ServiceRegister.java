/*
 * Registers an annotated ROA service object in the default REST resource pool, keying each of its
 * paths by the given context prefix.
 */
package com.huawei.bsp.biz.rest.gapi.impl;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.exception.ROAException;
import com.huawei.bsp.roa.pool.ResourcePoolFactory;

import java.util.HashMap;
import java.util.Map;

public class ServiceRegister {
    
    private static final OssLog LOGGER = OssLogFactory.getLogger(ServiceRegister.class);
    
    private static final String DEFAULT_INSTNAME = "default";
    
    /**
     * <默认构造函数>
     */
    public ServiceRegister() {
        
    }
    
    /**
     * 将服务的各路径加上上下文前缀后注册到默认资源池
     * @param context 上下文路径
     * @param service 服务对象
     */
    public static void register(String context, Object service) {
        LOGGER.error("register roa service, context: {}", context, service);
        
        // Keys are plain concatenations. Context "/ctx" and path "/i18n" give "/ctx/i18n"; no
        // slash is added or removed, so a context ending in "/" yields "//i18n".
        Map<String, RestRegisterItem> restItems = new HashMap<String, RestRegisterItem>();
        try {
            RestRegisterItem resource = new RestRegisterItem(service);
            for (String itemPath : resource.getPaths()) {
                restItems.put(context + itemPath, resource);
            }
        }
        catch (ROAException e) {
            LOGGER.error("ROAException ", e);
            return;
        }
        
        // All paths are added in one call, and only after every key has been built.
        ResourcePoolFactory.getRestServicePool(DEFAULT_INSTNAME).addResources(restItems);
    }
}
