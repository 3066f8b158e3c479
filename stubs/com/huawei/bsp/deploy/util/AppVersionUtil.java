// Stand-in for the platform's deploy module (AppVersionUtil): the DB types of the app's etc/appversion.json.
package com.huawei.bsp.deploy.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AppVersionUtil {

    private static final AppVersionUtil INSTANCE = new AppVersionUtil();

    private AppVersionUtil() {
    }

    public static AppVersionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * @return the "type" of each database part in appversion.json, empty when there is none
     */
    public List<String> getDbTypes() {
        List<String> types = new ArrayList<>();
        File file = new File(DefaultEnvUtil.getAppRoot() + "/etc/appversion.json");
        if (!file.isFile()) {
            return types;
        }
        try {
            for (JsonNode parts : new ObjectMapper().readTree(file).path("database")) {
                parts.forEach(part -> types.add(part.path("type").asText()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("bad appversion.json", e);
        }
        return types;
    }

    public String getDbType() {
        List<String> types = getDbTypes();
        return types.isEmpty() ? null : types.get(0);
    }
}
