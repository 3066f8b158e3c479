/*
 * Runtime annotation naming the database an annotated mapper's calls use; empty falls back to the
 * default source.
 */
package com.huawei.bsp.mybatis.autowire;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Mapper {
    String dbName() default "";
}
