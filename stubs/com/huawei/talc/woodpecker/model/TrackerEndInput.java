// Stand-in for the platform's tracing module (Woodpecker): what a span records at its end.
package com.huawei.talc.woodpecker.model;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
public class TrackerEndInput {
    private String id;
    private ExtInfo extInfo;
}
