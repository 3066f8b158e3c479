package com.huawei.bsp.biz.rest;

import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * 服务令牌获取接口
 */
public interface ServiceTokenHelper {

    /**
     * @return 服务令牌，没有时返回null
     * @throws ServiceException 获取失败
     */
    String getServiceToke() throws ServiceException;

    /**
     * 清除缓存的服务令牌
     */
    void clearServiceToken();
}
