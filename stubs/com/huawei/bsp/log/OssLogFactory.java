// Stand-in for the platform's logging module (OssLogFactory): one OssLog per class, over slf4j.
package com.huawei.bsp.log;

import org.slf4j.LoggerFactory;

public final class OssLogFactory {

    private OssLogFactory() {
    }

    public static OssLog getLogger(Class<?> clazz) {
        return new OssLog(LoggerFactory.getLogger(clazz));
    }
}
