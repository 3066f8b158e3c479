// Stand-in for the ROA framework (REST host): a resource that cannot be registered.
package com.huawei.bsp.roa.exception;

public class ROAException extends Exception {

    private static final long serialVersionUID = 1L;

    public ROAException(String message) {
        super(message);
    }
}
