// Stand-in for the ROA framework's annotations (REST host): the service a resource belongs to.
package com.huawei.bsp.roa.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Target {
    String value();
}
