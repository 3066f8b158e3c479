// Stand-in for the platform's tracing module (Woodpecker): what a span records at its begin.
package com.huawei.talc.woodpecker.model;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
public class TrackerBeginInput {
    private String method;
    private String kind;
    private String url;
    private String objectId;
}
