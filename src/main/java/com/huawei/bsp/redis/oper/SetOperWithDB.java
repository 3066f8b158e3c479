package com.huawei.bsp.redis.oper;

import com.huawei.bsp.data.DBExecutor;
import com.huawei.bsp.data.RetryExecutor;

import java.util.Set;

/**
 * Redis+DB数据访问类，按Set存储数据<br>
 * 基于Set的Redis命令，操作Set数据 <br>
 * 
 */
public class SetOperWithDB<T> extends AbstractOperWithDB<T> {
	
	private SetOper<T> oper;
	
	public SetOperWithDB(String storeDomain, String redisDb) {
		oper = new SetOper<T>(storeDomain, redisDb);
	}
	
	/**
	 * 获取对象
	 *
	 * @param key   一级key
	 * @param type   存储对象类型
	 * @param selector 加载对象
	 * @return 返回结果集
	 */
    public Set<T> get(final String key, final Class<T> type, final DBExecutor<Set<T>> selector) {
        if (oper.exists(key)) {
            return oper.get(key, type);
        }
        // A null or empty DB result is not cached, so the next get queries the DB again.
        Set<T> result = selector.execute();

        oper.addAll(key, result);
        
        return result;
    }
    
	/**
	 * 保存缓存对象和数据库设置操作
	 *
	 * @param key 一级Key
	 * @param executor 保存缓存时需执行的DB操作
	 * @return 保存成功后的对象
	 */
	public Set<T> set(final String key, final DBExecutor<Set<T>> executor) {
		final Set<T> result = executor.execute();
		
		RetryExecutor.retry(new RetryExecutor.Executor() {
			@Override
			public void doExe() {
				// The key is cleared before addAll because SADD only adds, so members removed in
				// the DB would otherwise remain. An empty result leaves the key deleted.
				oper.clear(key);
				oper.addAll(key, result);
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
