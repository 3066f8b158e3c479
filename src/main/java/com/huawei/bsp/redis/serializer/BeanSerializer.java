package com.huawei.bsp.redis.serializer;

/**
 * 对象序列化处理
 */
public interface BeanSerializer {
    /**
     * 对象序列化成一定格式的字符串
     * @param bean 需要转换的对象，当对象为String时，直接返回
     * @return String 序列化后的字符串
     */
    String stringLize(Object bean);

    /**
     * 从格式化后的字符串转换成指定的对象
     * @param objStr 格式化后的字符串，为null时返回对象也为null
     * @param type 对象类型
     * @param <T> 对象的泛型类型
     * @return 指定类型的对象
     */
    <T> T fromString(String objStr, Class<T> type);
}
