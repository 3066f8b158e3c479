/*
 * Keeps process-wide caches of database data sources, Redis pools and Redis clusters, keyed by
 * data source ID, and fills them lazily from a pluggable DataSourceFactory. The singleton's
 * constructor reads the datasource configuration files, instantiates the factory named in them and
 * initializes it. Each getter first checks its static map, then asks the factory and caches a
 * non-null result. Callers may also register ready-made sources directly. For single-node Redis
 * pools, the Redis configuration seen at pool creation is kept and compared with the current one
 * after a connection failure, before the pool is destroyed.
 */
package com.huawei.bsp.datasource;

import com.huawei.bsp.as.util.IOUtil;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.JsonReader;
import com.huawei.bsp.datasource.conf.LoadClassHelper;
import com.huawei.bsp.datasource.conf.PropertyParser;
import com.huawei.bsp.datasource.conf.impl.DataSourceConfigImpl;
import com.huawei.bsp.datasource.conf.impl.DataSourceMetaManager;
import com.huawei.bsp.datasource.conf.impl.JsonReaderImpl;
import com.huawei.bsp.datasource.impl.RedisPoolConfig;
import com.huawei.bsp.datasource.impl.ShardedDBDataSource;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;
import com.huawei.bsp.util.RealDataSource;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * DataSource数据源工厂维护
 *
 * <p>负责管理数据源的获取以及释放
 *
 */
public final class DataSourceCenter {

    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceCenter.class);

    /**
     * Read-write data sources by ID, filled by getDBDataSource or registerDBDataSources.
     */
    private static Map<String, DataSource> dbWriteReadSource = new ConcurrentHashMap<String, DataSource>();
    /**
     * Read-only data sources by ID, kept apart so the same ID can map to a different source than
     * in the read-write map.
     */
    private static Map<String, DataSource> dbReadSource = new ConcurrentHashMap<String, DataSource>();

    /**
     * Lists of physical server data sources per ID; the map is also the lock for building and
     * clearing them.
     */
    private static Map<String, List<RealDataSource>> dbRealSource =
            new ConcurrentHashMap<String, List<RealDataSource>>();

    /**
     * Sharded Redis pools by name; the map itself is the lock for creation, destruction and
     * registration.
     */
    private static Map<String, ShardedJedisPool> redisPool = new ConcurrentHashMap<String, ShardedJedisPool>();

    /**
     * Single-node Redis pools keyed by the name or name:instanceId key from getRedisDsKey; the map
     * is also the lock for their creation and destruction.
     */
    private static Map<String, JedisPool> redisSinglePool = new ConcurrentHashMap<String, JedisPool>();

    /**
     * Redis clusters by name, locked on the map in the same way as redisPool.
     */
    private static Map<String, JedisCluster> redisClusterPool = new ConcurrentHashMap<String, JedisCluster>();

    private static final String DATA_SOURCE_FACTORY_KEY = "datasource.factory";

    private static final String DEFAULT_DATA_SOURCE_FACTORY = "com.huawei.bsp.datasource.impl.DataSourceFactoryImpl";

    private static volatile DataSourceCenter instance;

    /**
     * Stays null if the factory class cannot be loaded or instantiated. Every getter then returns
     * only entries already cached or registered, and otherwise null.
     */
    private DataSourceFactory factory;

    // 缓存redis配置
    private static Map<String, DataSourceMeta[]> redisConfCache = new ConcurrentHashMap<String, DataSourceMeta[]>();

    /**
     * 构造方法
     *
     * <p>初始化，负责实例化DataSourceFactory
     */
    private DataSourceCenter() {
        // All matching files are loaded into one Properties object, so a key repeated in several
        // files keeps the value from whichever file loads last; listFiles gives no fixed order.
        Properties pro = new Properties();
        File configPath = new File(DefaultEnvUtil.getAppRoot() + "/etc/datasource/");
        if (configPath.isDirectory()) {
            File[] fl = configPath.listFiles(new FilenameFilterImpl());
            if (fl != null) {
                for (File file : fl) {
                    // A file that fails to read is logged and skipped, and keys already loaded
                    // from other files stay in place.
                    try (InputStream is = FileUtil.getFileInputStream(file)) {
                        pro.load(is);
                    } catch (IOException e) {
                        LOGGER.error("load datasource cfg fail, {}", e.getMessage());
                    }
                }
            }
        }
        // If the directory is missing, the properties are empty and the default factory class is
        // used.
        initDataSource(pro);
    }

    private static class FilenameFilterImpl implements FilenameFilter {

        @Override
        public boolean accept(File file, String fname) {
            // Case-insensitive suffix match: db-DataSource.CFG is accepted, while
            // datasource.cfg.bak is not.
            return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
        }
    }

    /**
     * Lazy singleton. It is synchronized so that only one constructor run reads the configuration
     * and every later call returns the same instance.
     */
    public static synchronized DataSourceCenter getInstance() {
        if (instance == null) {
            instance = new DataSourceCenter();
        }
        return instance;
    }

    private void initDataSource(Properties pro) {
        try {
            // The factory class name comes from the datasource.factory key and falls back to the
            // built-in implementation.
            String factoryClazz = pro.getProperty(DATA_SOURCE_FACTORY_KEY, DEFAULT_DATA_SOURCE_FACTORY);
            DataSourceFactory dsFactory = (DataSourceFactory) LoadClassHelper.newInstance(factoryClazz);
            PropertyParser parser = new PropertyParser(pro);
            // Only the properties that PropertyParser groups under the datasource.factory key are
            // passed to the factory.
            Properties factoryPro = parser.getPropertiesByGroup(DATA_SOURCE_FACTORY_KEY, true);
            dsFactory.initialize(factoryPro);
            // Assigned only after initialize returns, so a factory whose initialization threw is
            // never used.
            factory = dsFactory;
        } catch (ClassNotFoundException e) {
            // Reflection failures are logged without their cause and leave factory null; the
            // singleton is still created.
            LOGGER.error("init datasource fail: ClassNotFoundException");
        } catch (InstantiationException e) {
            LOGGER.error("init datasource fail: InstantiationException");
        } catch (IllegalAccessException e) {
            LOGGER.error("init datasource fail: IllegalAccessException");
        }
    }

    /**
     * 获取数据库链接(支持读写)
     *
     * @param dataSource 数据源ID
     */
    public DataSource getDBDataSource(String dataSource) {
        // Null IDs are rejected here because ConcurrentHashMap.get throws on a null key.
        if (dataSource == null) {
            return null;
        }
        DataSource ds = dbWriteReadSource.get(dataSource);
        if (ds == null && factory != null) {
            // Only a non-null result is cached, so the factory is asked again about an unknown ID
            // on every call.
            ds = factory.getDataSource(dataSource);
            if (ds != null) {
                dbWriteReadSource.put(dataSource, ds);
            }
        }
        return ds;
    }

    /**
     * 读写分离数据库链接
     *
     * @param onlyRead true加载只读库,false加载写入库
     */
    public DataSource getDBDataSource(String dataSource, boolean onlyRead) {
        // Passing false delegates to the read-write lookup, so getDBDataSource(id, false) returns
        // the same object as getDBDataSource(id).
        if (!onlyRead) {
            return getDBDataSource(dataSource);
        }
        if (null == dataSource) {
            return null;
        }
        DataSource ds = dbReadSource.get(dataSource);
        if (ds == null && factory != null) {
            // Read sources come from the factory with type READ and are cached in their own map.
            ds = factory.getDataSource(dataSource, DataSourceType.READ);
            if (ds != null) {
                dbReadSource.put(dataSource, ds);
            }
        }
        return ds;
    }

    /**
     * 获取真实数据库链接
     *
     * @param dataSource 数据源ID
     */
    public List<RealDataSource> getRealServerDataSource(String dataSource) throws SQLException {
        // A null ID yields an empty list. An uncached ID that the factory cannot supply yields
        // null.
        List<RealDataSource> ds = new ArrayList<RealDataSource>();
        if (dataSource == null) {
            return ds;
        }
        ds = dbRealSource.get(dataSource);
        if (ds == null && factory != null) {
            // Shares its lock with destroyRealServerDataSourcePool so that clearing and building
            // do not interleave.
            synchronized (dbRealSource) {
                DataSource source = factory.getDataSource(dataSource, DataSourceType.REAL_SERVICE);
                // The REAL_SERVICE source must be a ShardedDBDataSource, because its server list
                // is read through that type; any other type raises a ClassCastException.
                ds = source == null ? null : ((ShardedDBDataSource) source).getRealDataSource();
                if (ds != null) {
                    dbRealSource.put(dataSource, ds);
                }
            }
        }
        return ds;
    }

    /**
     * 销毁真实数据库连接池
     */
    public void destroyRealServerDataSourcePool() {
        synchronized (dbRealSource) {
            // Only drops the cached lists; the next getRealServerDataSource call builds them again
            // through the factory.
            dbRealSource.clear();
        }
    }

    /**
     * 获取redis cluster链接
     *
     * @param redisName redis数据源ID
     */
    public JedisCluster getRedisCluster(String redisName) {
        JedisCluster ds = redisClusterPool.get(redisName);
        if (ds == null && factory != null) {
            synchronized (redisClusterPool) {
                // Read again under the lock so that concurrent first callers create only one
                // cluster; the unlocked read above serves the common cached case.
                ds = redisClusterPool.get(redisName);
                if (ds == null && factory != null) {
                    ds = factory.getJedisCluster(redisName);
                    if (ds != null) {
                        redisClusterPool.put(redisName, ds);
                    }
                }
            }
        }
        return ds;
    }

    /**
     * 销毁redisCluster
     *
     * @param redisName redis数据源ID
     */
    public void destroyRedisCluster(String redisName) {
        synchronized (redisClusterPool) {
            // Removed before closing, so later getRedisCluster calls build a new cluster through
            // the factory; errors raised while closing are ignored.
            JedisCluster jedisCluster = redisClusterPool.remove(redisName);
            if (jedisCluster != null) {
                IOUtil.closeIgnoringException(jedisCluster);
            }
        }
    }

    /**
     * 获取redis链接池
     *
     * @param redisName redis数据源ID
     */
    public ShardedJedisPool getRedisPool(String redisName) {
        ShardedJedisPool ds = redisPool.get(redisName);
        if (ds == null && factory != null) {
            synchronized (redisPool) {
                // Same double-checked pattern as getRedisCluster: at most one sharded pool is
                // created per name.
                ds = redisPool.get(redisName);
                if (ds == null && factory != null) {
                    ds = factory.getRedisPool(redisName);
                    if (ds != null) {
                        redisPool.put(redisName, ds);
                    }
                }
            }
        }
        return ds;
    }

    /**
     * 销毁redis链接池
     */
    public void destroyRedisPool(String redisName) {
        synchronized (redisPool) {
            // The removed pool is destroyed, and a later getRedisPool call creates a new one.
            ShardedJedisPool ds = redisPool.remove(redisName);
            if (ds != null) {
                ds.destroy();
            }
        }
    }

    /**
     * 获取redis链接池
     *
     * @param redisName redis数据源ID
     */
    private JedisPool getRedisDataSource(String redisName, String instanceId) {
        String dsKey = getRedisDsKey(redisName, instanceId);
        JedisPool pool = redisSinglePool.get(dsKey);
        if (pool == null && factory != null) {
            synchronized (redisSinglePool) {
                // Stores the current Redis configuration under this key the first time a pool is
                // built, giving dataChanged a baseline to compare against later.
                if (null == redisConfCache.get(dsKey) && null != getDataSourceMeta(redisName)) {
                    redisConfCache.put(dsKey, getDataSourceMeta(redisName));
                }
                pool = redisSinglePool.get(dsKey);
                if (pool == null && factory != null) {
                    // The factory receives the raw name and instance ID, while the cache uses the
                    // combined key.
                    pool = factory.getRedisPool(redisName, instanceId);
                    if (pool != null) {
                        redisSinglePool.put(dsKey, pool);
                    }
                }
            }
        }
        return pool;
    }

    /**
     * 获取redis链接池对象
     *
     * @param redisName redis数据源ID
     * @return redis链接对象
     */
    public Jedis getRedis(String redisName, String instanceId) {
        Jedis result = null;
        // At most two attempts: a failure in the first may destroy the pool so the second can
        // build a new one. If both fail, or no pool is available, null is returned.
        int count = 2;
        while (count > 0) {
            count--;
            JedisPool pool;
            try {
                pool = getRedisDataSource(redisName, instanceId);
                // A missing pool still uses up one attempt.
                if (pool == null) {
                    continue;
                }
                result = pool.getResource();
            } catch (JedisConnectionException e) {
                LOGGER.error("Get jedis resource fail and retry.The redisName is {}.", redisName, e);
                // Whether the pool is actually destroyed depends on the configuration check in the
                // private destroyRedisPool.
                destroyRedisPool(redisName, instanceId);
                continue;
            } catch (JedisException e) {
                LOGGER.error("Jedispool has exhausted! and retry..The redisName is {}.", redisName, e.getMessage());
                destroyRedisPool(redisName, instanceId);
                continue;
            }
            // Leaves the loop as soon as a connection has been obtained.
            break;
        }
        return result;
    }

    private String getRedisDsKey(String redis, String instanceId) {
        // For example, ("cache", "2") gives "cache:2" and ("cache", null) gives "cache".
        return instanceId == null ? redis : redis + ":" + instanceId;
    }

    /**
     * close jedis
     *
     * @param jedis
     */
    public void closeRedis(String redisName, String instanceId, Jedis jedis) {
        if (jedis == null) {
            return;
        }
        String dsKey = getRedisDsKey(redisName, instanceId);
        JedisPool ds = redisSinglePool.get(dsKey);
        // If the pool is still registered, close returns the connection to it. If the pool was
        // removed in the meantime, the socket is simply disconnected.
        if (ds != null) {
            jedis.close();
        } else {
            jedis.disconnect();
        }
    }

    /**
     * 销毁redis链接池
     *
     * <p>仅在redis配置发生变化时销毁
     */
    private void destroyRedisPool(String redisName, String instanceId) {
        synchronized (redisSinglePool) {
            String dsKey = getRedisDsKey(redisName, instanceId);
            // dataChanged returns true when the configuration is unchanged, so only then is the
            // pool removed and destroyed. When it has changed, dataChanged has already pushed the
            // new configuration to RedisPoolConfig and the cache, and the current pool stays
            // registered.
            if (!dataChanged(redisName, dsKey)) {
                JedisPool ds = redisSinglePool.remove(dsKey);
                if (ds != null) {
                    ds.destroy();
                }
            }
        }
    }

    /**
     * 判断redis配置是否发生变化,如果变化则更新redis配置,并更新缓存中redis配置
     *
     * @return true:配置未变化,false:配置已变化
     */
    private static synchronized boolean dataChanged(String redis, String dsKey) {
        DataSourceMeta[] oldRedisConf = redisConfCache.get(dsKey);
        DataSourceMeta[] curRedisConf = getDataSourceMeta(redis);
        boolean allSame = true;
        // Compares the arrays as unordered sets of equal length: each current entry must equal
        // some cached entry, so [A,B] and [B,A] count as the same. A missing snapshot or current
        // configuration counts as changed.
        if (null != curRedisConf && null != oldRedisConf && curRedisConf.length == oldRedisConf.length) {
            for (DataSourceMeta ds : curRedisConf) {
                boolean isExist = false;
                for (DataSourceMeta old : oldRedisConf) {
                    if (old.equals(ds)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    allSame = false;
                    break;
                }
            }
        } else {
            allSame = false;
        }

        if (!allSame) {
            LOGGER.warn("App version has changed, destroy and try again! The redisName is {}", redis);
            // The new configuration is handed to RedisPoolConfig even when it is null.
            RedisPoolConfig.setRedisConf(redis, curRedisConf);
            // The snapshot is replaced only when a configuration was found, so a missing one keeps
            // the old snapshot.
            if (null != dsKey && null != curRedisConf) {
                redisConfCache.put(dsKey, curRedisConf);
            } else {
                LOGGER.error("curRedisConf redis is {}", redis);
            }

        }
        return allSame;
    }

    private static DataSourceMeta[] getDataSourceMeta(String redis) {
        // Uses DataSourceMetaManager's result when it has entries. Otherwise it reads this name's
        // entry under the redis node of DataSourceConfigImpl's JSON.
        DataSourceMeta[] redisConf = DataSourceMetaManager.getDataSourceMetaFromSecret("redis", redis);
        if (redisConf == null || redisConf.length == 0) {
            JsonReader reader = new JsonReaderImpl();
            redisConf = reader.readValue(DataSourceConfigImpl.getJsonNodeForAppversion("redis"), redis,
                    DataSourceMeta[].class);
        }
        return redisConf;
    }

    /**
     * 注册读写数据源
     */
    public void registerDBDataSources(Map<String, DataSource> dataSources) {
        // Null or empty maps are logged and ignored. Otherwise each entry replaces any cached
        // source with the same ID.
        if (dataSources == null || dataSources.isEmpty()) {
            LOGGER.error("dataSources is null or empty");
            return;
        }
        dbWriteReadSource.putAll(dataSources);
    }

    /**
     * 注册只读数据源
     */
    public void registerReadDBDataSources(Map<String, DataSource> dataSources) {
        if (dataSources == null || dataSources.isEmpty()) {
            LOGGER.error("dataSources is null or empty");
            return;
        }
        // Entries go only to the read-only map, which getDBDataSource(id, true) consults before
        // the factory.
        dbReadSource.putAll(dataSources);
    }

    /**
     * 注册真实数据源
     */
    public void registerRealServiceDBDataSources(Map<String, List<RealDataSource>> dataSources) {
        if (dataSources == null || dataSources.isEmpty()) {
            LOGGER.error("dataSources is null or empty");
            return;
        }
        // Registered lists are returned by getRealServerDataSource without calling the factory.
        dbRealSource.putAll(dataSources);
    }

    /**
     * 注册redis链接池
     */
    public void registerRedisPool(Map<String, ShardedJedisPool> redises) {
        if (redises == null || redises.isEmpty()) {
            LOGGER.error("redises is null or empty");
            return;
        }
        // Uses the same lock as creation and destruction; a registered pool replaces any cached
        // pool with the same name.
        synchronized (redisPool) {
            redisPool.putAll(redises);
        }
    }

}
