// Stand-in for the platform's remote service module (ServiceException): an error with an id and an HTTP code.
package com.huawei.bsp.remoteservice.exception;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String id;

    private final int httpCode;

    public ServiceException(String id, int httpCode) {
        super(id);
        this.id = id;
        this.httpCode = httpCode;
    }

    public String getId() {
        return id;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
