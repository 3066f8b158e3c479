// Stand-in for the ROA framework's annotations (REST host): the path of a resource under its context.
package com.huawei.bsp.roa.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Path {
    String value();
}
