// Stand-in for the ROA framework's annotations (REST host): the content type a resource reads.
package com.huawei.bsp.roa.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Consumes {
    String value();
}
