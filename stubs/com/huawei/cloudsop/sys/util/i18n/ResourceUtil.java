// Stand-in for the platform's i18n module (ResourceUtil): UI resources from <app root>/etc/i18n/<app>.properties.
package com.huawei.cloudsop.sys.util.i18n;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public final class ResourceUtil {

    private static final String SUFFIX = ".properties";

    private ResourceUtil() {
    }

    /**
     * @return the UI resources of the app, empty when it has none
     */
    public static Properties getAppUIProperties(String app) {
        Properties props = new Properties();
        File file = new File(getI18nDir(), app + SUFFIX);
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return props;
    }

    /**
     * @return the UI resources of every app, merged
     */
    public static Properties getAllUIResouces() {
        Properties all = new Properties();
        File[] files = getI18nDir().listFiles((dir, name) -> name.endsWith(SUFFIX));
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                all.putAll(getAppUIProperties(name.substring(0, name.length() - SUFFIX.length())));
            }
        }
        return all;
    }

    private static File getI18nDir() {
        return new File(DefaultEnvUtil.getAppRoot(), "etc/i18n");
    }
}
