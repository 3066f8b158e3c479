/*
 * Pluggable source of data sources, sharded and single-node Redis pools, and Redis clusters.
 * DataSourceCenter instantiates the class named in configuration, calls initialize once, then
 * calls the getters on cache misses.
 */
package com.huawei.bsp.datasource;

import com.huawei.bsp.util.DataSourceType;

import java.util.Properties;

import javax.sql.DataSource;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ShardedJedisPool;

/**
 * DataSourceFactory
 *
 * <p>数据源工厂类，可通过配置替换成其他数据源实现
 *
 */
public interface DataSourceFactory {

    void initialize(Properties configPro);

    DataSource getDataSource(String dataSource);

    DataSource getDataSource(String dataSource, DataSourceType type);

    ShardedJedisPool getRedisPool(String redisName);

    public JedisPool getRedisPool(String redisName, String instanceId);

    public JedisCluster getJedisCluster(String redisName);

}
