package com.huawei.bsp.datasource.conf.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.IOException;

/**
 * dataSource metas from the app's secret config, overriding appversion.json.
 * **/
public final class DataSourceMetaManager {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceMetaManager.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DataSourceMetaManager() {
    }

    /**
     * read metas from etc/secret/{type}/{name}.json.
     *
     * @param type dataSource type, such as database or redis
     * @param name dataSource name
     * @return metas, null when not configured
     * **/
    public static DataSourceMeta[] getDataSourceMetaFromSecret(String type, String name) {
        // Example: type database and name appdb give {appRoot}/etc/secret/database/appdb.json.
        File file = new File(DefaultEnvUtil.getAppRoot() + "/etc/secret/" + type + "/" + name + ".json");
        // A missing file is the normal case and is not logged.
        if (!file.isFile()) {
            return null;
        }
        try {
            return MAPPER.readValue(file, DataSourceMeta[].class);
        } catch (IOException e) {
            // Unreadable or malformed JSON is logged and treated like an absent file, so the
            // caller falls back.
            LOGGER.error("read secret of {} {} fail", type, name);
            return null;
        }
    }
}
