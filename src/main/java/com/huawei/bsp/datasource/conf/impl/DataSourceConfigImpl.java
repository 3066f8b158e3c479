/*
 * Reads data source settings from the database and redis sections of etc/appversion.json under the
 * app root, using one shared JsonReaderImpl. Each call rereads the file, so edits show up on the
 * next lookup. A database lookup first asks DataSourceMetaManager for secret config, which wins
 * when it yields at least one meta.
 */
package com.huawei.bsp.datasource.conf.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.datasource.conf.DataSourceConfig;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.JsonReader;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.util.DataSourceType;

import java.util.List;

/**
 * dataSource config read from etc/appversion.json of the app root.
 * **/
public class DataSourceConfigImpl implements DataSourceConfig {
    private static final String APP_VERSION_FILE = "/etc/appversion.json";

    private static final String DATABASE = "database";

    private static final String REDIS = "redis";

    private static final JsonReader READER = new JsonReaderImpl();

    /**
     * read one section of appversion.json.
     *
     * @param key section name
     * @return node of the section, null when absent
     * **/
    public static JsonNode getJsonNodeForAppversion(String key) {
        return READER.readJsonNode(DefaultEnvUtil.getAppRoot() + APP_VERSION_FILE, key);
    }

    @Override
    public List<String> getDataBases() {
        return READER.getFieldNames(getJsonNodeForAppversion(DATABASE));
    }

    @Override
    public DataSourceMeta[] readDatabases(String dbName) {
        return readDatabases(dbName, DataSourceType.READ_WRITE);
    }

    @Override
    public DataSourceMeta[] readDatabases(String dbName, DataSourceType dbUseType) {
        // A null or empty secret result falls back to appversion.json; otherwise the secret metas
        // are returned as read.
        DataSourceMeta[] metas = DataSourceMetaManager.getDataSourceMetaFromSecret(DATABASE, dbName);
        if (metas != null && metas.length > 0) {
            return metas;
        }
        // Null when the file is missing or unreadable, or when it has no database section or no
        // entry for dbName.
        return READER.readValue(getJsonNodeForAppversion(DATABASE), dbName, DataSourceMeta[].class);
    }

    @Override
    public List<String> getRedises() {
        return READER.getFieldNames(getJsonNodeForAppversion(REDIS));
    }

    @Override
    public DataSourceMeta[] readRedisParts(String redisName) {
        // Redis parts skip the secret lookup and come only from the redis section.
        return READER.readValue(getJsonNodeForAppversion(REDIS), redisName, DataSourceMeta[].class);
    }
}
