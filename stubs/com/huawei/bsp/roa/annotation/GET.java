// Stand-in for the ROA framework's annotations (REST host): a resource method answering HTTP GET.
package com.huawei.bsp.roa.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GET {
}
