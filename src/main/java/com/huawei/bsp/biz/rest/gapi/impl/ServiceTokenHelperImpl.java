/*
 * Implements ServiceTokenHelper with no behaviour: getServiceToke always returns null, and
 * clearServiceToken does nothing.
 */
package com.huawei.bsp.biz.rest.gapi.impl;

import com.huawei.bsp.biz.rest.ServiceTokenHelper;
import com.huawei.bsp.remoteservice.exception.ServiceException;

public class ServiceTokenHelperImpl implements ServiceTokenHelper {
    
    /**
     * <默认构造函数>
     */
    public ServiceTokenHelperImpl() {
        
    }
    
    @Override
    public String getServiceToke() throws ServiceException {
        return null;
    }
    
    @Override
    public void clearServiceToken() {
        
    }
    
}
