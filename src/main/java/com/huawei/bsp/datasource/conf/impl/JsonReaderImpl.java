/*
 * Jackson-backed helpers that read one top-level key of a JSON file, convert a child of a node to
 * a given type, and list a node's field names, each tolerating missing input.
 */
package com.huawei.bsp.datasource.conf.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.datasource.conf.JsonReader;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.FilePathAnonyUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * read json config with jackson.
 * **/
public class JsonReaderImpl implements JsonReader {
    private static final OssLog LOGGER = OssLogFactory.getLogger(JsonReaderImpl.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public <T> T readValue(JsonNode node, String key, Class<T> valueType) {
        // A null node or a missing key gives null, so callers get null for names that are not
        // configured.
        if (node == null || !node.has(key)) {
            return null;
        }
        return MAPPER.convertValue(node.get(key), valueType);
    }

    @Override
    public JsonNode readJsonNode(String fileName, String key) {
        File file = new File(fileName);
        // A missing file or a directory gives null without logging; a read or parse failure is
        // logged with the path cut to its last directory and file name, and also gives null.
        if (!file.isFile()) {
            return null;
        }
        try {
            return MAPPER.readTree(file).get(key);
        } catch (IOException e) {
            LOGGER.error("read json {} fail", FilePathAnonyUtil.anony(fileName, 1));
            return null;
        }
    }

    @Override
    public List<String> getFieldNames(JsonNode node) {
        List<String> names = new ArrayList<>();
        // A null node gives an empty list rather than null.
        if (node != null) {
            node.fieldNames().forEachRemaining(names::add);
        }
        return names;
    }
}
