/*
 * Converts objects to and from JSON text with one Jackson ObjectMapper per instance. The
 * constructor sets the mapper to ignore unknown properties and to accept single-quoted strings.
 * Strings pass through unchanged in both directions, and Jackson I/O failures are rethrown as
 * SerializeException.
 */
package com.huawei.bsp.redis.serializer.impl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.redis.serializer.BeanSerializer;
import com.huawei.bsp.redis.serializer.SerializeException;

import java.io.IOException;

/**
 * 默认的对象转换成Json的序列化工具
 */
public class JsonSerializer implements BeanSerializer {

    /**
     * A configured ObjectMapper is thread-safe, so one instance can serve concurrent calls.
     */
    private ObjectMapper mapper = new ObjectMapper();

    public JsonSerializer() {
        // 不识别的属性不报错
        this.mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // 支持单引号
        this.mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
    }

    @Override
    public String stringLize(Object bean) {
        // A String is returned unquoted, so "abc" stays abc rather than "\"abc\""; fromString
        // mirrors this for String.class.
        if (bean instanceof String) {
            // 字符串类型，直接返回
            return bean.toString();
        }
        try {
            // 转换成指定格式的json
            return mapper.writeValueAsString(bean);
        } catch (IOException e) {
            throw new SerializeException(e);
        }
    }

    @Override
    public <T> T fromString(String objStr, Class<T> type) {
        if (objStr == null) {
            return null;
        }
        // Only an exact String.class target skips Jackson; Object or CharSequence targets are
        // still parsed as JSON.
        if (type == String.class) {
            // 字符串类型，直接返回
            return type.cast(objStr);
        }
        try {
            return mapper.readValue(objStr, type);
        } catch (IOException e) {
            throw new SerializeException(e);
        }
    }
}
