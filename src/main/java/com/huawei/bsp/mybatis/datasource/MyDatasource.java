/*
 * Declares connection lookup by data source name, optionally read-only, plus listing a source's
 * real-server data sources and connecting to one of them; BspDataSource implements it.
 */
package com.huawei.bsp.mybatis.datasource;

import com.huawei.bsp.util.RealDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface MyDatasource {

    Connection getDBConnection();

    Connection getDBConnection(String datasource);

    Connection getDBConnection(String datasource, boolean onlyRead);

    List<RealDataSource> getRealServerDataSource(String dataSource) throws SQLException;

    Connection getRealServerDBConnection(RealDataSource datasource);

}
