// Stand-in for the platform's tracing module (Woodpecker): the outcome of a span.
package com.huawei.talc.woodpecker.model;

public enum OpsStatus {
    SUCCESS(0),
    ERROR(1);

    private final int code;

    OpsStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
