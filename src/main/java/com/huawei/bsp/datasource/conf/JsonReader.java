package com.huawei.bsp.datasource.conf;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * read json config.
 * **/
public interface JsonReader {

    /**
     * read value from json Node.
     *
     * @param node  root node
     * @param key   config key
     * @param valueType   value type class
     * @return value to read config
     * **/
    <T> T readValue(JsonNode node, String key, Class<T> valueType);

    /**
     * read specify key jsonNode info.
     *
     * @param fileName  json file path
     * @param key   config key
     * @return root node of json
     * **/
    JsonNode readJsonNode(String fileName, String key);

    /**
     * get set of field names.
     *
     * @param node  root node
     * @return  field names
     * **/
    List<String> getFieldNames(JsonNode node);
}
