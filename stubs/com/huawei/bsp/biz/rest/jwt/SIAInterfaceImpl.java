// Stand-in for the platform's service identity service (SIAInterfaceImpl): a token naming the service.
package com.huawei.bsp.biz.rest.jwt;

public final class SIAInterfaceImpl {

    private SIAInterfaceImpl() {
    }

    public static String getSIAToken(String service) {
        return "sia-token-of-" + service;
    }
}
