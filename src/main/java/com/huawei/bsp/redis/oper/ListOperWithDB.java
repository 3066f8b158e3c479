package com.huawei.bsp.redis.oper;

import com.huawei.bsp.data.DBExecutor;
import com.huawei.bsp.data.RetryExecutor;

import java.util.List;

/**
 * Redis+DB数据访问类，按List存储数据<br>
 * 基于List的Redis命令，操作List数据
 * @param <T>
 */
public class ListOperWithDB<T> extends AbstractOperWithDB<T> {
	
	private ListOper<T> oper;
	
	public ListOperWithDB(String storeDomain, String redisDb) {
		oper = new ListOper<T>(storeDomain, redisDb);
	}

	/**
	 * 获取对象
	 *
	 * @param key 一级key
	 * @param type 存储对象类型
	 * @param start 起始位置 从start开始，start从0开始编号
	 * @param end 结束位置
	 * @param selector 加载对象
	 * @return 缓存中没有则走数据库
     */
	public List<T> get(final String key, final Class<T> type, final int start, final int end, final DBExecutor<List<T>> selector) {
        // A hit returns only the start..end slice from Redis. A miss returns the whole DB list,
        // unsliced.
        if (oper.exists(key)) {
            return oper.get(key, type, start, end);
        }
        
        List<T> result = selector.execute();
        
        // Clearing first makes the key hold exactly result, because RPUSH alone would append to
        // anything already stored. A null or empty result is not written, so the next call queries
        // the DB again.
        oper.clear(key);
        oper.addAll(key, result);
        
        return result;
	}

	/**
	 * 保存对象
	 *
	 * @param key 缓存key
	 * @param executor 保存数据库中的对象
     * @return 保存成功后的对象
	 */
	public List<T> set(final String key, final DBExecutor<List<T>> executor) {
		final List<T> rs = executor.execute();

		RetryExecutor.retry(new RetryExecutor.Executor() {
			@Override
			public void doExe() {
				// The DB write has already happened before this. Clearing first and then calling
				// addAll replaces the list instead of extending it.
				oper.clear(key);
				oper.addAll(key, rs);
			}
		});

		return rs;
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
