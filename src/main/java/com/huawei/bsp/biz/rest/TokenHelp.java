/*
 * Adds the service token from a ServiceTokenHelperImpl to an outgoing REST request as its
 * X-Auth-Token header, when a token is available.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.biz.rest.gapi.impl.ServiceTokenHelperImpl;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;

/**
 * 为REST请求设置服务令牌
 */
public final class TokenHelp {

    private static final String TOKEN_HEADER = "X-Auth-Token";

    private static final ServiceTokenHelper TOKEN_HELPER = new ServiceTokenHelperImpl();

    private TokenHelp() {
    }

    /**
     * 有服务令牌时放入请求头X-Auth-Token
     * @param params 请求参数
     * @throws ServiceException 获取令牌失败
     */
    public static void setTokenInfo(RestfulParametes params) throws ServiceException {
        String token = TOKEN_HELPER.getServiceToke();
        // A null token leaves the parameters untouched, and a ServiceException from the helper
        // reaches the caller unchanged.
        if (token != null) {
            params.putHttpContextHeader(TOKEN_HEADER, token);
        }
    }
}
