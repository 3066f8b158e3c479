package com.huawei.bsp.redis.oper;

import com.huawei.bsp.data.DBExecutor;
import com.huawei.bsp.data.RetryExecutor;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Redis+DB数据访问类，按Map存储数据<br>
 * 基于Map的Redis命令，操作Map数据 <br>
 *
 * @param <T>
 */
public class MapOperWithDB<T> extends AbstractOperWithDB<T> {

	private MapOper<T> oper;

	public MapOperWithDB(String storeDomain, String redisDb) {
		oper = new MapOper<T>(storeDomain, redisDb);
	}

	/**
	 * 获取部分key字段的value
	 *
	 * @param key 缓存key
	 * @param type 对象类型
	 * @param selector
     * @param fields
     * @return
	 */
	public List<T> get(final String key, final Class<T> type, final DBExecutor<List<T>> selector, final String... fields) {
        // The one-argument exists is AbstractOper's whole-key check, not MapOper's field check.
        if (oper.exists(key)) {
            return oper.get(key, type, fields);
        }

        // the fields alone are not cached: a cached key stands for the whole map
        return selector.execute();
	}
	
	/**
	 * 获取对象
	 *
	 * @param key 一级key
	 * @param type 存储对象类型
	 * @param selector 加载对象
	 * @return 缓存中没有则走数据库
	 */
	public Map<String, T> getAll(final String key, final Class<T> type, final DBExecutor<Map<String, T>> selector) {
        // Any existing key counts as a hit, and the DB is not consulted to fill fields absent from
        // the cache.
        if (oper.exists(key)) {
            return oper.getAll(key, type);
        }
        Map<String, T> result = selector.execute();
        
        // putAll skips a null or empty result. An empty DB map is therefore not cached, and every
        // call re-queries the DB.
        oper.putAll(key, result);
        
        return result;
	}
	
	/**
	 * 增加缓存
	 *
	 * @param key 缓存key
	 * @param executor 保存数据库中的对象
     * @return 保存成功后的对象
	 */
	public Map<String, T> set(final String key, final DBExecutor<Map<String, T>> executor) {
		final Map<String, T> result = executor.execute();
		
		RetryExecutor.retry(new RetryExecutor.Executor() {
			@Override
			public void doExe() {
				// An empty DB result deletes the whole key instead of leaving old fields in place.
				if (result == null || result.isEmpty()) {
					oper.clear(key);
				} else {
					Set<String> cachedFields = oper.keys(key);
					Set<String> resultFields = result.keySet();
					
					// Fields no longer in result are deleted first. After putAll, the hash holds
					// exactly the fields of result.
					for (String field : cachedFields) {
						if (!resultFields.contains(field)) {
							oper.remove(key, field);
						}
					}
					
					oper.putAll(key, result);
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
