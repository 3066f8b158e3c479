/*
 * Stores values as a Redis list under the domain-prefixed key, turning each value into a string
 * with the serializer for its class. Reads deserialize a slice fetched with lrange. Writes append
 * to the tail with rpush, and removals delete matching serialized strings with lrem. The bulk
 * methods pick one serializer from the first element and apply it to all the others.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.redis.serializer.BeanSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Redis数据访问类，按List存储数据<br>
 * 基于List的Redis命令，操作List数据
 */
public class ListOper<T> extends AbstractOper<T> {
	
	public ListOper(String storeDomain, String redisDb) {
		super(storeDomain, redisDb);
	}
	
	
	/**
	 * 获取缓存对象
	 * @param key 一级key
	 * @param type 存储对象类型
	 * @param start 起始位置 从start开始，start从0开始编号
	 * @param end 结束位置
	 * @return 若返回null，表示无数据；其它表示有数据有结果
	 */
	public List<T> get(final String key, final Class<T> type, final int start, final int end) {
		String storeKey = getStoreKey(key);

		// Redis LRANGE indices are inclusive at both ends, and negative values count from the
		// tail, so 0 and -1 read the whole list.
		List<String> storeResult = redis.lrange(storeKey, start, end);
		if (storeResult == null) {
			return null;
		}

		BeanSerializer serializer = getSerializer(type);
		List<T> result = new ArrayList<T>();
		for (String item : storeResult) {
			result.add(serializer.fromString(item, type));
		}

		return result;
	}
	
	/**
	 * 增加缓存
	 *
	 * @param key 一级key
	 * @param val 待添加对象
	 */
	public void add(final String key, final T val) {
		String storeKey = getStoreKey(key);

		if (val == null) {
			return;
		}

		BeanSerializer serializer = getSerializer(val.getClass());
		redis.rpush(storeKey, serializer.stringLize(val));
	}
	
	/**
	 * 增加缓存
	 *
	 * @param key 一级key
	 * @param values 待添加对象集合
	 */
	public void addAll(final String key, final List<T> values) {
		String storeKey = getStoreKey(key);

		if (values == null || values.isEmpty()) {
			return ;
		}

        // Calling next() once is safe because the empty case returned above. The array is sized to
        // the list so that all values go out in a single rpush and keep their order.
        String[] storeValues = new String[values.size()];
        Iterator<T> iterator = values.iterator();
        T value = iterator.next();
        int number = 0;

        // The serializer is chosen from the first element's runtime class and reused for every
        // later element.
        BeanSerializer serializer = getSerializer(value.getClass());
        storeValues[number++] = serializer.stringLize(value);
        while (iterator.hasNext()) {
            value = iterator.next();
            storeValues[number++] = serializer.stringLize(value);
        }

		redis.rpush(storeKey, storeValues);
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
        // A count of -1 makes LREM remove only the one occurrence nearest the tail, so other equal
        // entries stay in the list.
        redis.lrem(storeKey, -1, serializer.stringLize(value));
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
		
		Iterator<T> iterator = values.iterator();
        T value = iterator.next();

        BeanSerializer serializer = getSerializer(value.getClass());
        // Each value gets its own lrem call, so removing n values takes n commands.
        redis.lrem(storeKey, -1, serializer.stringLize(value));
        while (iterator.hasNext()) {
            value = iterator.next();
        	redis.lrem(storeKey, -1, serializer.stringLize(value));
        }
	}
}
