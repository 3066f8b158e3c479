package com.huawei.bsp.redis.oper;

import com.huawei.bsp.redis.serializer.BeanSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Redis数据访问类，按Map存储数据，支持Map结构数据<br>
 * 基于Map的Redis命令，操作Map数据
 */
public class MapOper<T> extends AbstractOper<T> {

	public MapOper(String storeDomain, String redisDb) {
		super(storeDomain, redisDb);
	}

	/**
	 * 获取 Map 数据的部分字段值。 当找不到缓存数据时，返回 null。 警告: 当 map 中的某些 filed
	 * 不存在时，会返回缺失 field 的类型 null 值。此种情况下， 调用者需检查返回的字段值中是否存在类型为 null的Object ，
	 * 以防止访问空指针触发异常。
	 *
	 * @param key 缓存key
	 * @param type 对象类型
	 * @param fields 对象的字段Key集合
	 * @return
	 */
	public List<T> get(final String key, final Class<T> type, final String... fields) {
		String storeKey = getStoreKey(key);

		// Values come back in the same order as fields, one entry per field.
		List<String> values = redis.hmget(storeKey, fields);
		if (values == null) {
			return null;
		}

		BeanSerializer serializer = getSerializer(type);
		List<T> result = new ArrayList<T>();
		for (String value : values) {
			result.add(serializer.fromString(value, type));
		}
		
		return result;
	}
	
	/**
	 * 获取 Map 所有的数据
	 *
	 * @param key 缓存key
	 * @param type 对象类型
	 * @return 结果集
	 */
	public Map<String, T> getAll(final String key, final Class<T> type) {
		String storeKey = getStoreKey(key);
		Map<String, T> result = new HashMap<String, T>();
		
		Map<String, String> storeMap = redis.hgetAll(storeKey);
		// Unlike get and values, a null hgetAll result yields an empty map, not null.
		if (storeMap == null) {
			return result;
		}
		
		BeanSerializer serializer = getSerializer(type);
		for (Map.Entry<String, String> entry : storeMap.entrySet()) {
			result.put(entry.getKey(), serializer.fromString(entry.getValue(), type));
		}

		return result;
	}

	/**
	 * 设置 Map 中某个字段的数据
	 *
	 * @param key
	 *            缓存key
	 * @param field
	 *            对象字段key
	 * @param value
	 *            对象字段值
	 */
	public void put(final String key, final String field, final T value) {
		String storeKey = getStoreKey(key);

		// value must be non-null. Its runtime class picks the serializer.
		BeanSerializer serializer = getSerializer(value.getClass());
		redis.hset(storeKey, field, serializer.stringLize(value));
	}

	/**
	 * 设置 Map 所有的数据
	 *
	 * @param key 缓存key
	 * @param value 对象数据集合
	 */
	public void putAll(final String key, final Map<String, T> value) {
		// A null or empty map writes nothing, so the key is neither created nor cleared.
		if ((value == null) || value.isEmpty()) {
			return;
		}

		String storeKey = getStoreKey(key);
		Map<String, String> storeMap = new HashMap<String, String>();

		String objKey = null;
		T obj = null;
		BeanSerializer serializer = null;

		for (Map.Entry<String, T> entry : value.entrySet()) {
			objKey = entry.getKey();
			obj = entry.getValue();
			// The serializer comes from the first entry's value class and is reused for all
			// entries. A null value throws NullPointerException if it is first; a later null is
			// passed to that serializer.
			if (serializer == null) {
				serializer = getSerializer(obj.getClass());
			}
			
			storeMap.put(objKey, serializer.stringLize(obj));
		}

		// HMSET sets only the given fields. Fields already in the hash but absent from value are
		// kept.
		redis.hmset(storeKey, storeMap);
	}

	/**
	 * 删除 Map 中的某个对象字段数据
	 *
	 * @param key 缓存key
	 * @param subKeys 对象字段key
	 */
	public void remove(final String key, final String... subKeys) {
		String storeKey = getStoreKey(key);

		// Only the named fields are removed. Redis drops the key itself once its last field is
		// gone.
		redis.hdel(storeKey, subKeys);
	}

	/**
	 * Map 中Field字段的数据是否存在
	 *
	 * @param key 缓存key
	 * @param subKey 字段key
	 * @return
	 */
	public boolean exists(final String key, final String subKey) {
		String storeKey = getStoreKey(key);

		// This checks one field, while the inherited exists(key) checks the whole key.
		return redis.hexists(storeKey, subKey);
	}

	/**
	 * 获取所有 Filed 的 keys
	 *
	 * @param key 缓存key
	 * @return key集合
	 */
	public Set<String> keys(final String key) {
		String storeKey = getStoreKey(key);

		return redis.hkeys(storeKey);
	}

	/**
	 * 获取所有 Filed 的 values
	 *
	 * @param key 缓存key
	 * @param type 对象类型
	 * @return value集合
	 */
	public List<T> values(final String key, final Class<T> type) {
		String storeKey = getStoreKey(key);

		List<String> storeValues = redis.hvals(storeKey);
		// A null hvals result gives null, not an empty list. Value order follows Redis, not
		// insertion order.
		if (storeValues == null) {
			return null;
		}

		BeanSerializer serializer = getSerializer(type);
		List<T> result = new ArrayList<T>();
		for (String value : storeValues) {
			result.add(serializer.fromString(value, type));
		}

		return result;
	}

	/**
	 * Map中Field字段个数
	 *
	 * @param key 缓存key
	 * @return Field个数
	 */
	public long sizeof(final String key) {
		String storeKey = getStoreKey(key);

		return redis.hlen(storeKey);
	}
}
