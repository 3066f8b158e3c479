/*
 * Stores values as a Redis set under the domain-prefixed key, turning each value into a string
 * with the serializer for its class. get deserializes all members into a HashSet. add and remove
 * each send one sadd or srem. The bulk versions build one string array through makeStoreValues and
 * send it in a single command.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.redis.serializer.BeanSerializer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Redis数据访问类，按Set存储数据<br>
 * 基于Set的Redis命令，操作Set数据
 *
 */
public class SetOper<T> extends AbstractOper<T> {
	
	public SetOper(String storeDomain, String redisDb) {
		super(storeDomain, redisDb);
	}
	
	/**
	 * 获取缓存对象
	 *
	 * @param key 一级key
	 * @param type 存储对象类型
	 *
	 * @return 若返回null，表示无数据；其它表示有数据有结果
	 */
	public Set<T> get(final String key, final Class<T> type) {
		String storeKey = getStoreKey(key);
		Set<T> result = new HashSet<T>();
		
		Set<String> storeResult = redis.smembers(storeKey);
		if (storeResult == null) {
			return null;
		}

		BeanSerializer serializer = getSerializer(type);
		for (String item : storeResult) {
			// Members go into a HashSet, so distinct stored strings that decode to equal objects
			// collapse into one element.
			result.add(serializer.fromString(item, type));
		}
		
		return result;
	}

	/**
	 * 增加缓存
	 *
	 * @param key 一级key
	 * @param value 待添加对象
	 */
	public void add(final String key, final T value) {
		String storeKey = getStoreKey(key);

		if (value == null) {
			return;
		}

		BeanSerializer serializer = getSerializer(value.getClass());
		redis.sadd(storeKey, serializer.stringLize(value));
	}
	
	/**
	 * 增加缓存
	 *
	 * @param key 一级key
	 * @param values 待添加对象集合
	 */
	public void addAll(final String key, final Set<T> values) {
		String storeKey = getStoreKey(key);
		
		if (values == null || values.isEmpty()) {
			return;
		}

        String[] storeValues = makeStoreValues(values);
        redis.sadd(storeKey, storeValues);
	}

	/**
	 * 删除缓存中一个对象
	 *
	 * @param key 一级key
	 * @param value 待删除对象
	 */
	public void remove(final String key, final T value) {
		String storeKey = getStoreKey(key);

		if (value == null) {
			return;
		}

		BeanSerializer serializer = getSerializer(value.getClass());
		redis.srem(storeKey, serializer.stringLize(value));
	}
	
	/**
	 * 删除缓存中一堆对象
	 *
	 * @param key 一级key
	 * @param values 待删除对象集合
	 */
	public void removeAll(final String key, final Set<T> values) {
		String storeKey = getStoreKey(key);
		
		if (values == null || values.isEmpty()) {
			return;
		}

        String[] storeValues = makeStoreValues(values);
        redis.srem(storeKey, storeValues);
	}
	
	/**
	 * Requires a non-empty set, because it calls next() once before checking hasNext(). Both
	 * callers return early on null or empty input. A set of three values gives a three-slot array
	 * filled in iteration order.
	 */
	private String[] makeStoreValues(final Set<T> values) {
		String[] storeValues = new String[values.size()];
        Iterator<T> iterator = values.iterator();
        int number = 0;
        T value = iterator.next();
        
        // The first value's runtime class picks the serializer that is then used for every value.
        BeanSerializer serializer = getSerializer(value.getClass());
        storeValues[number++] = serializer.stringLize(value);
        while (iterator.hasNext()) {
            value = iterator.next();
            storeValues[number++] = serializer.stringLize(value);
        }
        
        return storeValues;
	}
}
