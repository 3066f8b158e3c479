package com.huawei.bsp.datasource.conf;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 配置文件属性解析及公共函数.
 * **/
public final class PropertyParser {
    private static final OssLog LOGGER = OssLogFactory.getLogger(PropertyParser.class);

    private Properties properties;

    /**
     * def constructor.
     *
     * @param pro initial properties need parser
     * **/
    public PropertyParser(Properties pro) {
        this.properties = pro;
    }

    /**
     * setBeanProperty.
     *
     * @param bean target bean
     * @param pro property source
     * **/
    public static void setBeanProperty(Object bean, Properties pro) {
        // Keys must name bean properties. A failed set is logged and the remaining entries are
        // still applied.
        pro.entrySet().forEach(entry -> {
            try {
                BeanUtils.setProperty(bean, entry.getKey().toString(), entry.getValue());
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOGGER.error("set property for {} fail", bean, e);
            }
        });
    }

    /**
     * getProTypeProperty.
     *
     * @param pro parent def properties, containing prop type property config.
     * @param key config prop key.
     * @return properties of config
     * **/
    public static Properties getProTypeProperty(Properties pro, String key) {
         Properties prop = new Properties();

         String propText = pro.getProperty(key);
         // A missing key yields an empty Properties rather than null.
         if (propText != null) {
             // The value "a=1;b=2" loads as two entries, a=1 and b=2, because each ';' becomes a
             // line break.
             try {
                 // entries in the value are separated by ';'
                 prop.load(new ByteArrayInputStream(propText.replace(';', '\n')
                         .getBytes(StandardCharsets.UTF_8)));
             } catch (IOException e) {
                 LOGGER.error("get pro type property for {} fail", propText);
             }
         }

         return prop;
    }

    /**
     * get properties with same group prefix.
     *
     * @param prefix property prefix info.
     * @param stripPrefix yes if strp property prefix.
     * **/
    public Properties getPropertiesByGroup(String prefix, boolean stripPrefix) {
        Properties group = new Properties();

        // A trailing dot is added so "db" matches "db.url" but not "dbx.url"; a prefix that
        // already ends in "." is used as is.
        String finalPrefix = prefix.endsWith(".") ? prefix : prefix + ".";
        int len = finalPrefix.length();
        properties.entrySet().stream()
                .filter(entry -> entry.getKey().toString().startsWith(finalPrefix))
                .forEach(entry -> {
                    String key = entry.getKey().toString();
                    // With stripPrefix, "db.url" is stored as "url". Without it the full key is
                    // kept.
                    group.put(stripPrefix ? key.substring(len) : key, entry.getValue());
                });
        return group;
    }
}
