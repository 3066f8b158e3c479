// Stand-in for the platform's logging module (OssLog): hands every call on to slf4j.
package com.huawei.bsp.log;

import org.slf4j.Logger;

public class OssLog {

    private final Logger logger;

    OssLog(Logger logger) {
        this.logger = logger;
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }

    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void debug(String msg, Object... args) {
        logger.debug(msg, args);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }
}
