package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.datasource.DataSourceFactory;
import com.huawei.bsp.datasource.conf.ConfException;
import com.huawei.bsp.datasource.conf.DataSourceConfig;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.LoadClassHelper;
import com.huawei.bsp.datasource.conf.impl.DataSourceMetaManager;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;

import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

/**
 * Data source factory class implementation <br/>
 * <p> 
 * Description: the Factory class of data source and redis.
 * This class is one of a three-tuple：DataSourceFactory，DataSourceConfig，ShardedDBDataSource
 * 
 */
public class DataSourceFactoryImpl implements DataSourceFactory {

    /**
     * LOGGER
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceFactoryImpl.class);

    /**
     * CONFIG_CLASS_KEY
     */
    private static final String CONFIG_CLASS_KEY = "config.class";

    /**
     * DEFAULT_CONFIG_CLASS
     */
    private static final String DEFAULT_CONFIG_CLASS = "com.huawei.bsp.datasource.conf.impl.DataSourceConfigImpl";

    /**
     * dsConfig
     */
    private DataSourceConfig dsConfig;

    /**
     * Initialize interface
     * 
     * @param factoryPro factoryProerties
     */
    @Override
    public void initialize(Properties factoryPro) {
        // The config class name comes from "config.class" and defaults to DataSourceConfigImpl.
        // Any load or cast failure is rethrown as ConfException, and dsConfig stays unset until a
        // call succeeds.
        try {
            this.dsConfig = (DataSourceConfig) LoadClassHelper.newInstance(
                factoryPro.getProperty(CONFIG_CLASS_KEY, DEFAULT_CONFIG_CLASS));
        } catch (Exception e) {
            LOGGER.error("init data source factory fail");
            throw new ConfException(e);
        }
    }

    /**
     * Get the data source interface 
     * 
     * @param srcName srcName
     */
    @Override
    public DataSource getDataSource(String srcName) {
        // Each call builds a new ShardedDBDataSource over the shared dsConfig; nothing is cached
        // here.
        return new ShardedDBDataSource(dsConfig, srcName);
    }

    /**
     * Get data source interface by obtaining dataSourceType 
     * 
     * @param srcName srcName
     * @param dataSourceType dataSourceType
     * @return DataSource
     */
    @Override
    public DataSource getDataSource(String srcName, DataSourceType dataSourceType) {
        return new ShardedDBDataSource(dsConfig, srcName, dataSourceType);
    }

    /**
     * Obtain redis pool
     * 
     * @param redis redis
     * @return ShardedJedisPool
     */
    @Override
    public ShardedJedisPool getRedisPool(String redis) {
        return doGetRedis(redis);
    }

    /**
     * Obtain Redis pool Jedis pool
     * 
     * @param redis redis
     * @param instanceId instanceId
     * @return JedisPool
     */
    @Override
    public JedisPool getRedisPool(String redis, String instanceId) {
        // A missing or empty redis entry yields null rather than an exception, so callers must
        // check for null.
        DataSourceMeta[] dsMetas = getDataSourceMeta(redis);
        if (dsMetas == null || dsMetas.length == 0) {
            return null;
        }

        DataSourceMeta dsMeta = null;
        // instanceId is matched against each entry's getDbName. A null instanceId picks the first
        // entry, and an unmatched one ends in null.
        if (instanceId != null) {
            for (int i = 0; i < dsMetas.length; i++) {
                if (instanceId.equals(dsMetas[i].getDbName())) {
                    dsMeta = dsMetas[i];
                    break;
                }
            }
        } else {
            dsMeta = dsMetas[0];
        }

        if (dsMeta == null) {
            return null;
        }

        return RedisPoolConfig.getJedisPool(redis, dsMeta);
    }

    /**
     * Get jedisCluster
     *
     * @param redis redis
     * @return JedisCluster
     */
    @Override
    public JedisCluster getJedisCluster(String redis) {
        DataSourceMeta[] dsMetas = getDataSourceMeta(redis);
        if (dsMetas == null || dsMetas.length == 0) {
            return null;
        }

        // Every entry becomes a cluster node; none is chosen or skipped here.
        return RedisPoolConfig.getRedisClusterInfos(redis, dsMetas);
    }

    /**
     * Get ShardedJedisPool
     * 
     * @param redis redis
     * @return ShardedJedisPool
     */
    private ShardedJedisPool doGetRedis(String redis) {
        DataSourceMeta[] dsMetas = getDataSourceMeta(redis);
        if (dsMetas == null || dsMetas.length == 0) {
            return null;
        }

        // The pool settings and the shard list are read under the same name, so both must be
        // configured under one group.
        JedisPoolConfig config = RedisPoolConfig.getConfig(redis);
        List<JedisShardInfo> shards = RedisPoolConfig.getShardInfos(redis, dsMetas);
        return new ShardedJedisPool((GenericObjectPoolConfig) config, shards);
    }

    /**
     * Obtain DataSourceMeta
     * 
     * @param rdbName rdbName
     * @return DataSourceMeta
     */
    private DataSourceMeta[] getDataSourceMeta(String rdbName) {
        // Entries from the secret store take precedence; dsConfig is consulted only when that
        // lookup gives null or an empty array.
        DataSourceMeta[] dsMetas = DataSourceMetaManager.getDataSourceMetaFromSecret(
                "redis", rdbName);
        if (dsMetas != null && dsMetas.length > 0) {
            return dsMetas;
        }
        return dsConfig.readRedisParts(rdbName);
    }
}
