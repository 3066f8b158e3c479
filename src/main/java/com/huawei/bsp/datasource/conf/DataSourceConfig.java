package com.huawei.bsp.datasource.conf;

import com.huawei.bsp.util.DataSourceType;

import java.util.List;

/**
 * dataSource config reader.
 **/
public interface DataSourceConfig {
    /**
     * get all configed dataBases, contains readwriteXXX db_name and readXXX db_name.
     *
     * @return list of dataBase names
     * **/
    List<String> getDataBases();

    /**
     * read config dataBase owned by db_name.
     *
     * @param dbName dataBase name config
     * @return array of DataSourceMeta
     * **/
    DataSourceMeta[] readDatabases(String dbName);

    /**
     * read config dataBase owned by db_name.
     *
     * @param dbName dataBase name config
     * @param dbUseType dataSource read use type
     * @return array of DataSourceMeta
     * **/
    DataSourceMeta[] readDatabases(String dbName, DataSourceType dbUseType);

    /**
     * get all configed redises.
     *
     * @return list of redis names
     * **/
    List<String> getRedises();

    /**
     * read redis info owned by redis_name.
     *
     * @param redisName redis name config
     * @return array of DataSourceMeta
     * **/
    DataSourceMeta[] readRedisParts(String redisName);
}
