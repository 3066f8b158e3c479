package com.huawei.bsp.redis.oper;

import com.huawei.bsp.redis.serializer.BeanSerializer;

/**
 * Redis数据访问类，按KV对象存储数据<br>
 * 基于KV的Redis命令，操作KV数据
 *
 */
public class SimpleOper<T> extends AbstractOper<T> {

	public SimpleOper(String storeDomain, String redisDb) {
		super(storeDomain, redisDb);
	}

	/**
	 * 获取KV对象
	 *
	 * @param key 一级key
	 * @param type 缓存对象类型
	 * @return KV对象，没有则返回null
	 */
	public T get(final String key, final Class<T> type) {
		String storeKey = getStoreKey(key);
		// The serializer is resolved before reading. A type without one throws even when the key
		// is absent.
		BeanSerializer serializer = getSerializer(type);

		return serializer.fromString(redis.get(storeKey), type);
	}

	/**
	 * 设置KV对象
	 *
	 * @param key 缓存key
	 * @param value 缓存值
	 */
	public void set(final String key, final T value) {
		String storeKey = getStoreKey(key);
		// value must be non-null. Its runtime class, not T, picks the serializer.
		BeanSerializer serializer = getSerializer(value.getClass());

		redis.set(storeKey, serializer.stringLize(value));
	}
}
