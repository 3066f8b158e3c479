// Stand-in for the ROA framework's annotations (REST host): a parameter bound to a request parameter.
package com.huawei.bsp.roa.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface QueryParam {
    String value();
}
