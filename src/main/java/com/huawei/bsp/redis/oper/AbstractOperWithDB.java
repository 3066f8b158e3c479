package com.huawei.bsp.redis.oper;

import com.huawei.bsp.data.DBExecutor;

/**
 * 抽象Redis+DB数据访问类
 *
 */
public abstract class AbstractOperWithDB<T> {
	/**
	 * 删除缓存
	 *
	 * @param key 缓存key
	 * @param executor 删除数据库中的对象
	 */
	public void del(final String key, final DBExecutor<T> executor) {
		// The cache is cleared before the DB delete runs. A failing DB delete then leaves a cache
		// miss rather than the old cached entry.
		getOper().clear(key);
		executor.execute();
	}
	
	public abstract AbstractOper<T> getOper();
}
