package com.huawei.bsp.redis.oper;

import com.huawei.bsp.data.DBExecutor;
import com.huawei.bsp.data.RetryExecutor;

/**
 * Redis+DB数据访问类，按KV对象存储数据<br>
 * 基于KV的Redis命令，操作KV数据
 *
 */
public class SimpleOperWithDB<T> extends AbstractOperWithDB<T> {
	
	private SimpleOper<T> oper;
	
	public SimpleOperWithDB(String storeDomain, String redisDb) {
		oper = new SimpleOper<T>(storeDomain, redisDb);
	}
	
	/**
	 * 获取KV对象
	 *
	 * @param key 一级key
	 * @param type 缓存对象类型
	 * @param selector 数据库操作对象
	 * @return
	 */
	public T get(final String key, final Class<T> type, final DBExecutor<T> selector) {
		if (oper.exists(key)) {
            return oper.get(key, type);
        }
		
		T result = selector.execute();
		// 数据库中没有数据时不写缓存
		if (result != null) {
			oper.set(key, result);
		}
		
		return result;
	}

	/**
	 * 保存缓存对象和数据库设置操作
	 *
	 * @param key 缓存key
	 * @param executor 数据库中的保存对象
     * @return 保存成功后返回的对象
	 */
	public T set(final String key, final DBExecutor<T> executor) {
		// The DB save runs once, first. Only the cache update below goes through
		// RetryExecutor.retry.
		final T result = executor.execute();
		
		RetryExecutor.retry(new RetryExecutor.Executor() {
			@Override
			public void doExe() {
				if (result == null) {
					// A null DB result deletes the cached value. Later reads then fall through to
					// the DB instead of returning the old object.
					oper.clear(key);
				} else {
					oper.set(key, result);
				}
			}
		});
		
		return result;
	}
	
	/**
	 * 获取抽象数据访问类
	 *
	 * @return
	 */
	@Override
	public AbstractOper<T> getOper() {
		return oper;
	}
}
