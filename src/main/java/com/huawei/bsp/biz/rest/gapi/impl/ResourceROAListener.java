/*
 * On web-app start, reads the comma-separated init parameter ResourceROAContextPath and registers
 * a new ResourceService under each listed context path through ServiceRegister. Without that
 * parameter, the error is logged and nothing is registered.
 */
package com.huawei.bsp.biz.rest.gapi.impl;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceROAListener implements ServletContextListener {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceROAListener.class);
    
    /**
     * <默认构造函数>
     */
    public ResourceROAListener() {
        
    }
    
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        
        ServletContext context = sce.getServletContext();
        
        String resPath = context.getInitParameter("ResourceROAContextPath");
        
        if (resPath == null) {
            LOGGER.error("contextInitialized resPath is null.");
            return;
        }
        
        // Each entry gets its own ResourceService instance, so "/a,/b" registers two. Entries are
        // not trimmed, so surrounding spaces stay part of the path.
        for (String path : resPath.split(",")) {
            ServiceRegister.register(path, new ResourceService());
        }
    }
    
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        
        //EMPTY
    }
    
}
