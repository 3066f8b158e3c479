/*
 * Builds a dynamic JedisCommandsEx proxy. Each call looks up the named pool in DataSourceCenter,
 * borrows a ShardedJedis, runs the same method on it and hands it back by closing it. The pool is
 * fetched on every call, so the proxy can be created before the pool exists.
 */
package com.huawei.bsp.redis;

import com.huawei.bsp.datasource.DataSourceCenter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * Redis命令代理，每次调用从连接池借用连接，执行后归还
 */
public final class RedisProxy {

    private RedisProxy() {
    }

    /**
     * @param redisName redis数据源ID
     * @return 命令代理
     */
    public static JedisCommandsEx newInstance(final String redisName) {
        return (JedisCommandsEx) Proxy.newProxyInstance(JedisCommandsEx.class.getClassLoader(),
            new Class<?>[] {JedisCommandsEx.class}, (proxy, method, args) -> {
                ShardedJedisPool pool = DataSourceCenter.getInstance().getRedisPool(redisName);
                if (pool == null) {
                    throw new RedisAccessException("no redis pool for " + redisName);
                }
                try (ShardedJedis jedis = pool.getResource()) {
                    return method.invoke(jedis, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the command's own exception rather than the reflective wrapper.
                    throw e.getCause();
                }
            });
    }
}
