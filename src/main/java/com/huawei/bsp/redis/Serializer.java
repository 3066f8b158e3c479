/*
 * Type annotation kept at run time, so the serializer name can be read reflectively from a cached
 * class.
 */
package com.huawei.bsp.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定缓存对象使用的序列化器，值为BeanSerializerMgr中注册的名称
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Serializer {
    String value();
}
