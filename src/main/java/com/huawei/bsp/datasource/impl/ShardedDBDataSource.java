/*
 * Spreads connections round-robin over several DBCP pools, one per DataSourceMeta that dsConfig
 * returns for this source name and access type. Each getConnection or getRealDataSource call
 * re-reads the metas under the object lock. If the metas differ from the cached dsMetas, it closes
 * every existing pool, rebuilds them, and then advances the shared roller to pick a pool. Pool
 * properties come from DbPoolConfig, with added defaults for the abandoned-connection keys. A
 * "-_-" suffix in the source name limits the kept pools to one database name.
 */
package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.datasource.conf.DataSourceConfig;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.PropertyParser;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;
import com.huawei.bsp.util.RealDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.util.Assert;

/**
 * 分区数据库连接池
 *
 */
public class ShardedDBDataSource implements DataSource {

    private static final OssLog LOGGER = OssLogFactory.getLogger(ShardedDBDataSource.class);

    /**
     * Property keys that enhancePoolProperties reads and fills in before the properties are
     * applied to each BasicDataSource.
     */
    private static final String DBCP_REMOVEABANDONED = "removeAbandoned";

    private static final String DBCP_REMOVEABANDONEDONBORROW = "removeAbandonedOnBorrow";

    private static final String DBCP_REMOVEABANDONEDONMAINTENANCE = "removeAbandonedOnMaintenance";

    /**
     * Round-robin counter shared by every caller and guarded by the synchronized rollDataSource.
     * It is incremented before each pick, so it only grows.
     */
    private int roller = 0;

    private String srcName;

    private DataSourceType dataSourceType;

    private DataSourceConfig dsConfig;

    /**
     * Live pools in dsMetas order, after the db-name filter in createNewDataSources; null until
     * the first roll.
     */
    private List<BasicDataSource> dataSources = null;

    /**
     * Metas the current pools were built from, kept so each roll can detect a configuration
     * change.
     */
    private DataSourceMeta[] dsMetas = null;

    public ShardedDBDataSource(DataSourceConfig dsConfig, String srcName) {
        this(dsConfig, srcName, DataSourceType.READ_WRITE);
    }

    public ShardedDBDataSource(DataSourceConfig dsConfig, String srcName, DataSourceType dataSourceType) {
        this.dsConfig = dsConfig;
        this.srcName = srcName;
        this.dataSourceType = dataSourceType;
    }

    /**
     * Rolls first, so the configuration is refreshed and the counter advances, then wraps every
     * current pool together with its JDBC URL.
     */
    public synchronized List<RealDataSource> getRealDataSource() throws SQLException {
        rollDataSource();

        List<RealDataSource> realDataSources = new ArrayList<>();

        for (var dataSource : dataSources) {
            realDataSources.add(RealDataSource.builder()
                    .basicDataSource(dataSource)
                    .url(dataSource.getUrl()).build());
        }
        return realDataSources;
    }

    /**
     * roll data source.
     */
    private synchronized DataSource rollDataSource() throws SQLException {

        // if datasources not created
        if (dataSources == null || dataSources.size() == 0) {
            // First use: cache the metas before building, because createNewDataSources iterates
            // dsMetas rather than a parameter.
            dsMetas = readMetas();
            createNewDataSources();
            return nextDataSource();
        }

        // read metas and compare with old
        var metas = readMetas();
        // A different number of databases is enough to rebuild every pool without comparing the
        // entries.
        if (metas.length != dsMetas.length) {
            LOGGER.warn("database configuration changed, recreate datasource.");
            dsMetas = metas;
            createNewDataSources();
            return nextDataSource();
        }

        // compare with current metas
        for (int i = 0; i < metas.length; i++) {
            // Compares entries by position using DataSourceMeta.equals, so the same databases
            // listed in a new order also trigger a full rebuild.
            if (!metas[i].equals(dsMetas[i])) {
                LOGGER.warn("database configuration changed, recreate datasource.");
                dsMetas = metas;
                createNewDataSources();
                return nextDataSource();
            }
        }

        return nextDataSource();
    }

    /**
     * the next data source in turn.
     */
    private DataSource nextDataSource() {
        roller++;
        // floorMod keeps the index non-negative even after roller wraps past Integer.MAX_VALUE.
        // With 3 pools, roller 0 becomes 1 and picks index 1, then index 2, then index 0.
        int index = Math.floorMod(roller, dataSources.size());
        return dataSources.get(index);
    }

    /**
     * read metas parameters
     */
    private DataSourceMeta[] readMetas() throws SQLException {
        var metas = dsConfig.readDatabases(getRealDsName(srcName), dataSourceType);
        // Turns an absent or empty configuration into an SQLException, so callers of getConnection
        // see it as a database error.
        if (metas == null || metas.length == 0) {
            throw new SQLException("no datasource configured");
        }
        return metas;
    }

    private String getRealDsName(String name) {
        // 如果使用-_-指定了dbname，通过dbName区分数据源。
        int delimiterIndex = name.indexOf("-_-");
        // Only a delimiter after at least one character counts: "orders-_-db1" gives "orders",
        // while "-_-db1" is returned unchanged.
        if (delimiterIndex > 0) {
            return name.substring(0, delimiterIndex);
        }

        return name;
    }

    /**
     * create dbcp datasource
     *
     */
    private void createNewDataSources() {
        // The first build only allocates the list; later builds must release the old pools first.
        if (dataSources == null) {
            dataSources = new ArrayList<>();
        } else {
            dataSources.forEach(ds -> {
                // Try-with-resources is used only to close each old BasicDataSource. A close
                // failure is logged and the loop goes on, so one bad pool does not stop the
                // rebuild.
                try (var bds = ds) {
                    // closes the old datasource
                } catch (SQLException e) {
                    LOGGER.error("failed to close changed datasource.");
                }
            });

            dataSources.clear();
        }

        for (DataSourceMeta dsMeta : dsMetas) {
            var dataSource = new BasicDataSource();
            var pro = DbPoolConfig.getProperties(srcName, dsMeta, dataSourceType);

            // 对removeAbandoned参数做增强
            enhancePoolProperties(pro);
            PropertyParser.setBeanProperty(dataSource, pro);

            // add connectionProperties
            var connPro = PropertyParser.getProTypeProperty(pro, "connectionProperties");
            // Copies each entry of the connectionProperties group onto the pool as a driver
            // connection property.
            for (var key : connPro.keySet()) {
                String proName = (String) key;
                dataSource.addConnectionProperty(proName, connPro.getProperty(proName));
            }

            // a name naming a db name after "-_-" only keeps the datasources of that db name
            if (getRealDsName(srcName).equals(srcName) || srcName.endsWith("-_-" + dsMeta.getDbName())) {
                // With "orders-_-db1", only metas whose db name is "db1" get kept. Pools for the
                // other metas are configured but never added. A plain name keeps all of them.
                dataSources.add(dataSource);
            }
        }
    }

    /**
     * 当removeAbandoned设置为true时，未配置的removeAbandonedOnBorrow，removeAbandonedOnMaintenance设置为true
     *
     * @param poolPro pool properties
     */
    private void enhancePoolProperties(Properties poolPro) {
        // Example: removeAbandoned "TRUE" with neither other key set adds both as "true". An
        // explicit "false" for either key is left as it is. Any other removeAbandoned value, or
        // none, changes nothing.
        var removeAbandoned = poolPro.getProperty(DBCP_REMOVEABANDONED, null);
        if (removeAbandoned != null && !removeAbandoned.isEmpty()) {
            if (removeAbandoned.equalsIgnoreCase("true")) {
                if (poolPro.getProperty(DBCP_REMOVEABANDONEDONBORROW) == null) {
                    poolPro.put(DBCP_REMOVEABANDONEDONBORROW, "true");
                }

                if (poolPro.getProperty(DBCP_REMOVEABANDONEDONMAINTENANCE) == null) {
                    poolPro.put(DBCP_REMOVEABANDONEDONMAINTENANCE, "true");
                }
            }
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The pool is chosen under the object lock, but the connection is borrowed after the lock
        // is released. A slow borrow therefore does not block other callers from choosing.
        return rollDataSource().getConnection();
    }

    @Override
    public Connection getConnection(String username, String secretPass) throws SQLException {
        return rollDataSource().getConnection(username, secretPass);
    }

    @Override
    public String toString() {
        return this.srcName;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        // Logging and login-timeout settings are not exposed; each of these accessors fails with
        // SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    /*
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Spring's Assert rejects a null interface with IllegalArgumentException. Only the exact
        // DataSource class unwraps, and it returns this object, not an inner pool.
        Assert.notNull(iface, "Interface argument must not be null");
        if (DataSource.class != iface) {
            throw new SQLException("DataSource of type [" + getClass().getName()
                    + "] can only be unwrapped as [javax.sql.DataSource], not as [" + iface.getName());
        }
        return iface.cast(this);
    }

    /*
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Exact class match, consistent with unwrap: a subinterface of DataSource returns false.
        return (DataSource.class == iface);
    }
}
