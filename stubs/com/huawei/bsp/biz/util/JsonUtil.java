// Stand-in for the platform's web utilities (JsonUtil): JSON through Jackson.
package com.huawei.bsp.biz.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    public static String marshal(Object obj) throws JsonProcessingException {
        return MAPPER.writeValueAsString(obj);
    }
}
