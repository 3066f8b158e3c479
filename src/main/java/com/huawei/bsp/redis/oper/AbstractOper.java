/*
 * Base class for Redis accessors that share a key namespace and a connection. Each operation
 * prefixes the caller's key with the domain and a colon, then sends one command on the connection
 * made for the given database name. Subclasses call getSerializer to turn values into strings and
 * back; it throws RedisAccessException when the manager has no serializer for the class.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.redis.JedisCommandsEx;
import com.huawei.bsp.redis.RedisAccessException;
import com.huawei.bsp.redis.RedisProxy;
import com.huawei.bsp.redis.serializer.BeanSerializer;
import com.huawei.bsp.redis.serializer.BeanSerializerMgr;

/**
 * 抽象Redis数据访问类
 * @param <T>
 */
public abstract class AbstractOper<T> {
	/** Redis键前缀(一级key) */
	protected String domain;
	/** Redis链接 */
	protected JedisCommandsEx redis;
	
	public AbstractOper(String storeDomain, String redisDb) {
		this.domain = storeDomain;
		this.redis = RedisProxy.newInstance(redisDb);
	}
	
	/**
	 * 获取在Redis上存储的一级key
	 */
	public String getStoreKey(String key) {
		// Domain "user" and key "42" give "user:42". Every subclass method goes through here, so
		// changing this format changes which Redis keys existing data is read from.
		return domain + ":" + key;
	}

	/**
	 * 删除缓存
	 *
	 * @param key 一级key
	 * @return
	 */
	public long clear(final String key) {
		String storeKey = getStoreKey(key);
		return redis.del(storeKey);
	}

	/**
	 * 缓存一级key是否存在
	 *
	 * @param key 一级key
	 * @return
	 */
	public boolean exists(final String key) {
		String storeKey = getStoreKey(key);

		return redis.exists(storeKey);
	}

	public void expire(final String key, final int seconds) {
		String storeKey = getStoreKey(key);

		redis.expire(storeKey, seconds);
	}

	/**
	 * 获取缓存对象序列化工具
	 *
	 * @return
	 */
	public final BeanSerializer getSerializer(final Class<?> clazz) {
		BeanSerializer serializer = BeanSerializerMgr.getBeanSerializer(clazz);

		if (serializer == null) {
			throw new RedisAccessException("no serializer found");
		}

		return serializer;
	}
}
