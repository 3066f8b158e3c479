// Stand-in for the platform's tracing module (Woodpecker): the status and error of a finished span.
package com.huawei.talc.woodpecker.model;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
public class ExtInfo {
    private String opsStatus;
    private String errDesc;
}
