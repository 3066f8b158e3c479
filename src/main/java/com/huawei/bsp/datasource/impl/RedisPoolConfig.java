/*
 * Builds Jedis pool settings and client objects for a named Redis source. It draws on one
 * DataSourceMeta per node and on settings in every *datasource.cfg file under the app root's
 * etc/datasource directory. Those files are loaded into a properties object separate from the one
 * DbPoolConfig loads, by whichever builder runs first, and each builder then reads the group named
 * after the source. getConfig turns that group into a JedisPoolConfig, which the cluster and
 * single-pool builders reuse, while getShardInfos applies timeouts to per-node shard infos. The
 * four builders lock on the loaded properties, and a separate concurrent map caches node arrays by
 * name.
 */
package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.PropertyParser;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;

/**
 * Description: this class is the pool configuration of redis<br/>
 * 
 */
public final class RedisPoolConfig {

    /**
     * LOGGER
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(RedisPoolConfig.class);

    /**
     * Read from local datasource.cfg configuration file
     */
    private static final Properties LOCAL_PROPERTIES = new Properties();

    /**
     * The configuration parameter used to check the connectivity when the obtained connection is used.
     */
    private static final String TEST_ON_BORROW = "testOnBorrow";

    /**
     * cached redis config
     */
    private static Map<String, DataSourceMeta[]> redisConf = new ConcurrentHashMap<>();

    /**
     * No instances; all members are static.
     */
    private RedisPoolConfig() {}

    /**
     * initProperties
     * 
     * @param file file
     * @return boolean
     */
    public static boolean initProperties(File file) {
        // Merges into the shared LOCAL_PROPERTIES, so a key in a later file replaces one from an
        // earlier file. On an IOException it logs and returns false; the callers' loops ignore the
        // result and read the remaining files.
        try (InputStream ips = FileUtil.getFileInputStream(file)) {
            LOCAL_PROPERTIES.load(ips);
            return true;
        } catch (IOException e) {
            LOGGER.error("load local datasource properties fail, {}", e.getMessage());
            return false;
        }
    }

    /**
     * getConfig
     * 
     * @param redisName name
     * @return JedisPoolConfig
     */
    public static JedisPoolConfig getConfig(String redisName) {
        JedisPoolConfig config = null;

        // Files are scanned only while LOCAL_PROPERTIES is empty, so a missing directory, or files
        // without keys, make every call scan again.
        synchronized (LOCAL_PROPERTIES) {
            if (LOCAL_PROPERTIES.isEmpty()) {
                File filePath = new File(DefaultEnvUtil.getAppRoot() + "/etc/datasource/");
                if (filePath.isDirectory()) {
                    File[] fl = filePath.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String fname) {
                            return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
                        }
                    });

                    if (fl != null) {
                        for (File file : fl) {
                            initProperties(file);
                        }
                    }
                }
            }

            config = new JedisPoolConfig();
            // Settings come from the group named redisName. Each computeIfPresent lambda returns
            // the previous value of the new key, so when that key was unset the old key is
            // removed. Example: maxActive=20 becomes maxTotal=20, and whenExhaustedAction=true
            // becomes blockWhenExhausted=true.
            Properties pros = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(redisName, true);
            pros.computeIfPresent("maxActive", (key, val) -> pros.setProperty("maxTotal", (String) val));
            pros.computeIfPresent("whenExhaustedAction",
                (key, val) -> pros.setProperty("blockWhenExhausted", (String) val));

            // testOnBorrow defaults to true only when the group does not name it; a value given in
            // the group is applied by setBeanProperty below.
            if (!pros.containsKey(TEST_ON_BORROW)) {
                config.setTestOnBorrow(true);
            }

            // maxWait is read as milliseconds, so 3000 becomes a 3 second Duration. It is then
            // removed so setBeanProperty does not also try to apply it, and a non-numeric value
            // makes parseLong throw.
            if (!StringUtils.isEmpty(pros.getProperty("maxWait"))) {
                config.setMaxWait(Duration.ofMillis(Long.parseLong(pros.getProperty("maxWait"))));
                pros.remove("maxWait");
            }
            // Remaining keys, including the renamed ones, are handed to setBeanProperty.
            PropertyParser.setBeanProperty(config, pros);
        }
        return config;
    }

    /**
     * getRedisClusterInfos
     *
     * @param redisName redisName
     * @param dsMetas   DataSourceMeta[]
     * @return JedisCluster
     */
    public static JedisCluster getRedisClusterInfos(String redisName,
            DataSourceMeta[] dsMetas) {
        // The lock is reentrant, so the getConfig call at the end can take it again from this
        // thread.
        synchronized (LOCAL_PROPERTIES) {
            if (LOCAL_PROPERTIES.isEmpty()) {
                File filePath = new File(DefaultEnvUtil.getAppRoot() + "/etc/datasource/");
                if (filePath.isDirectory()) {
                    File[] fl = filePath.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String fname) {
                            return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
                        }
                    });

                    if (fl != null) {
                        for (File file : fl) {
                            initProperties(file);
                        }
                    }
                }
            }
            Set<HostAndPort> jedisClusterNodes = new HashSet<>();
            String password="";
            Properties pros = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(redisName, true);
            // One timeout, 30000 ms unless socketTimeout is set, is used for both the connection
            // timeout and the socket timeout.
            int timeout = Integer.parseInt(pros.getProperty("socketTimeout", "30000"));
            // Every node becomes a seed, and the set drops repeated host-port pairs. The password
            // comes from the last node whose getPasswd is non-empty, and stays empty when there is
            // none.
            for (DataSourceMeta dsMeta : dsMetas) {
                HostAndPort hostAndPort = new HostAndPort(dsMeta.getServerName(), dsMeta.getPort());
                if (null != dsMeta.getPasswd() && !dsMeta.getPasswd().isEmpty()) {
                    password=dsMeta.getReidsPasswd();
                }
                jedisClusterNodes.add(hostAndPort);
            }
            JedisCluster jedisCluster = new JedisCluster(jedisClusterNodes, timeout, timeout,
                    JedisCluster.DEFAULT_MAX_ATTEMPTS, password, getConfig(redisName));
            password = null;
            return jedisCluster;
        }
    }

    /**
     * getShardInfos
     * 
     * @param redisName redisName
     * @param dsMetas DataSourceMeta[]
     * @return List<JedisShardInfo>
     */
    public static List<JedisShardInfo> getShardInfos(String redisName, DataSourceMeta[] dsMetas) {
        synchronized (LOCAL_PROPERTIES) {
            File filePath = new File(DefaultEnvUtil.getAppRoot() + "/etc/datasource/");

            if (LOCAL_PROPERTIES.isEmpty() && filePath.isDirectory()) {
                File[] fl = filePath.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String fname) {
                        return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
                    }
                });

                if (fl != null) {
                    for (File file : fl) {
                        initProperties(file);
                    }
                }
            }

            List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
            Properties pros = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(redisName, true);
            // -1 marks an unset timeout. A socketTimeout with no connectionTimeout also sets the
            // connection timeout, so socketTimeout=5000 alone gives 5000 for both. With neither
            // set, the shard infos keep their own values.
            int soTimeout = Integer.parseInt(pros.getProperty("socketTimeout", "-1"));
            int connectionTimeout = Integer.parseInt(pros.getProperty("connectionTimeout", "-1"));
            for (DataSourceMeta dsMeta : dsMetas) {
                JedisShardInfo shard = dsMeta.getJedisShardInfo();
                if (soTimeout != -1) {
                    shard.setSoTimeout(soTimeout);
                    if (connectionTimeout == -1) {
                        connectionTimeout = soTimeout;
                    }
                }
                if (connectionTimeout != -1) {
                    shard.setConnectionTimeout(connectionTimeout);
                }
                shards.add(shard);
            }
            return shards;
        }
    }

    /**
     * getJedisPool
     * 
     * @param redisName redisName
     * @param dsMeta DataSourceMeta
     * @return JedisPool
     */
    public static JedisPool getJedisPool(String redisName, DataSourceMeta dsMeta) {
        synchronized (LOCAL_PROPERTIES) {
            File pathFile = new File(DefaultEnvUtil.getAppRoot() + "/etc/datasource/");

            if (LOCAL_PROPERTIES.isEmpty() && pathFile.isDirectory()) {
                File[] files = pathFile.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String fname) {
                        return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
                    }
                });

                if (files != null) {
                    for (File file : files) {
                        initProperties(file);
                    }
                }
            }
            Properties pros = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(redisName, true);
            // The socket timeout defaults to 2000 ms here, not 30000 as for the cluster. The pool
            // connects to the one node in the dsMeta that the caller picked.
            int timeout = Integer.parseInt(pros.getProperty("socketTimeout", "2000"));
            JedisPoolConfig config = getConfig(redisName);
            // Logging only; it reads the config built by getConfig and changes nothing.
            LOGGER.info("getJedisPool:MaxActive:{},MaxIdle:{},MinIdle:{},MaxWait:{}", config.getMaxTotal(),
                    config.getMaxIdle(),
                    config.getMinIdle(), config.getMaxWaitMillis());
            LOGGER.info("getJedisPool:MinEvict:{},NumTests:{},SoftMinEvict:{},TimeBetween:{},WhenExhausted:{}",
                    config.getMinEvictableIdleTimeMillis(), config.getNumTestsPerEvictionRun(),
                    config.getSoftMinEvictableIdleTimeMillis(), config.getTimeBetweenEvictionRunsMillis(),
                    config.getBlockWhenExhausted());
            LOGGER.info("getJedisPool:{},timeout:{}",
                    config.toString(), timeout);
            return new JedisPool(config, dsMeta.getServerName(), dsMeta.getPort(), timeout, dsMeta.getReidsPasswd());
        }
    }

    /**
     * 
     * getRedisConf
     *
     * @param redis redis
     * @return DataSourceMeta[]
     */
    public static DataSourceMeta[] getRedisConf(String redis) {
        // Returns null for a name that was never set; a null name makes ConcurrentHashMap throw.
        return redisConf.get(redis);
    }

    /**
     * 
     * setRedisConf
     *
     * @param redis redis
     * @param redisConf DataSourceMeta[]
     */
    public static void setRedisConf(String redis, DataSourceMeta[] redisConf) {
        // ConcurrentHashMap takes no null key or value, so a null argument is only logged and the
        // cache is left as it was.
        if (null != redis && null != redisConf) {
            RedisPoolConfig.redisConf.put(redis, redisConf);
        } else {
            LOGGER.error("redis is {}", redis);
        }
    }
}
