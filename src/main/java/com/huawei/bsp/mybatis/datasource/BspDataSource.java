/*
 * Provides JDBC connections by data source name, all resolved through the DataSourceCenter
 * registry. The standard DataSource methods used by MyBatis take the name from the thread's
 * DbContextHolder value on every call and throw SQLException when no source matches. The
 * MyDatasource methods take the name explicitly and report failures by logging and returning null.
 */
package com.huawei.bsp.mybatis.datasource;

import com.huawei.bsp.datasource.DataSourceCenter;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.RealDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;

public class BspDataSource extends AbstractDataSource implements MyDatasource {
    private static final OssLog LOGGER = OssLogFactory.getLogger(BspDataSource.class);
    private static final String APP_DATASOURCE_KEY = "bsp.app.datasource";

    @Override
    public Connection getDBConnection() {
        return null;
    }

    @Override
    public Connection getDBConnection(String datasource) {
        DataSource ds = DataSourceCenter.getInstance().getDBDataSource(datasource);
        return getConnection(ds, datasource);
    }

    @Override
    public Connection getDBConnection(String datasource, boolean onlyRead) {
        DataSource ds = DataSourceCenter.getInstance().getDBDataSource(datasource, onlyRead);
        return getConnection(ds, datasource);
    }

    @Override
    public List<RealDataSource> getRealServerDataSource(String dataSource) throws SQLException {
        return DataSourceCenter.getInstance().getRealServerDataSource(dataSource);
    }

    @Override
    public Connection getRealServerDBConnection(RealDataSource datasource) {
        // A null argument returns null without touching the registry. On SQLException the
        // registry's real-server pool is torn down through destroyRealServerDataSourcePool before
        // null is returned.
        if (datasource == null) {
            LOGGER.error("datasource is null");
            return null;
        }
        try {
            return datasource.getBasicDataSource().getConnection();
        } catch (SQLException e) {
            DataSourceCenter.getInstance().destroyRealServerDataSourcePool();
            LOGGER.error("get connection fail:{}", e.getMessage());
            return null;
        }
    }


    /**
     * Resolved afresh on each call, so one bean serves whichever database the calling thread has
     * named at that moment.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return getCurrentDataSource().getConnection();
    }

    @Override
    public Connection getConnection(String username, String secretPass) throws SQLException {
        return getCurrentDataSource().getConnection(username, secretPass);
    }

    /**
     * the data source of the thread's db name, else of the setting bsp.app.datasource.
     */
    private DataSource getCurrentDataSource() throws SQLException {
        String datasource = DbContextHolder.getDBName();
        // Null and empty both fall back, so a Mapper annotation left at its default dbName of ""
        // still lands on the bsp.app.datasource source.
        if (datasource == null || datasource.isEmpty()) {
            datasource = SystemUtil.getProperty(APP_DATASOURCE_KEY);
        }
        DataSource ds = DataSourceCenter.getInstance().getDBDataSource(datasource);
        if (ds == null) {
            LOGGER.error("no datasource naming {} found", datasource);
            throw new SQLException("no datasource naming " + datasource + " found");
        }
        LOGGER.debug("get {} DB Connection", datasource);
        return ds;
    }

    /**
     * Shared by the named lookups: a missing source or a failed getConnection is logged and yields
     * null, so callers must check the result.
     */
    private Connection getConnection(DataSource ds, String dataSource) {
        if (ds == null) {
            LOGGER.error("no datasource naming {} found", dataSource);
            return null;
        }
        try {
            LOGGER.debug("get {} DB Connection", dataSource);
            return ds.getConnection();
        } catch (SQLException e) {
            LOGGER.error("get connection fail:{}", e.getMessage());
            return null;
        }
    }


}
