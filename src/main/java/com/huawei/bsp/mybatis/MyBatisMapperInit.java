/*
 * Loads the MyBatis mapper files for each configured database type from the application's
 * WEB-INF/classes/mybatis directory. It first sets MyBatis logging to follow this class's debug
 * level. The application root comes from the framework loader, keyed by the current thread's name,
 * and otherwise from the APP_BASE_HOME system property. A MapperFilesMgr must be injected through
 * the setter before init runs.
 */
package com.huawei.bsp.mybatis;

import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.framework.FrameworkLoader;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.mybatis.mapper.MapperFilesMgr;
import com.huawei.bsp.util.FilePathAnonyUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.ibatis.logging.LogFactory;

/**
 * MyBatis Mapper文件的初始化类，负责加载mapper文件
 **/
public class MyBatisMapperInit {
    private static final OssLog LOGGER = OssLogFactory.getLogger(MyBatisMapperInit.class);
    private static final String WAR_META_MYBATIS = "WEB-INF/classes/mybatis/";
    private MapperFilesMgr mapperFilesMgr;
    /**
     * 初始化mapper文件
     **/
    public void init() {
        if (LOGGER.isDebugEnabled()) {
            // MyBatis SQL logging goes through Log4J only when debug is on for this logger;
            // otherwise it is switched off.
            LogFactory.useLog4JLogging();
        } else {
            LogFactory.useNoLogging();
        }
        LOGGER.warn("Start init mapper file!");
        List<String> dbTypes = AppVersionUtil.getInstance().getDbTypes();
        String appRoot = FrameworkLoader
                .getBaseHome(Thread.currentThread().getName());

        if (null == appRoot) {
            appRoot = System.getProperty("APP_BASE_HOME");
            LOGGER.warn("Try to get app root path from APP_BASE_HOME");
        }

        if (appRoot == null) {
            // With neither source set, there is no directory to load from, so init fails instead
            // of guessing a path.
            throw new IllegalArgumentException("app root is null, please set it properly");
        }
        if (!appRoot.endsWith("/")) {
            // Ensures the concatenation below produces a path such as
            // "/opt/app/WEB-INF/classes/mybatis/x" for root "/opt/app" and type "x".
            appRoot += "/";
        }
        if (dbTypes == null || dbTypes.isEmpty()) {
            // 没有dbTypes时默认加载mysql的mapper文件
            String dirPath = appRoot + WAR_META_MYBATIS + "mysql";
            LOGGER.warn("start load mapper from:" + FilePathAnonyUtil.anony(dirPath, 0));
            mapperFilesMgr.loadMapperFilesFromWarDir(dirPath);
        } else {
           // Duplicates are removed so that no directory is loaded twice.
           dbTypes =  dbTypes.stream().distinct().collect(Collectors.toList());
            for (String dbType : dbTypes) {
                String dirPath = appRoot + WAR_META_MYBATIS + dbType;
                LOGGER.warn("start load mapper from:" + FilePathAnonyUtil.anony(dirPath, 0));
                mapperFilesMgr.loadMapperFilesFromWarDir(dirPath);
            }
        }
    }

    public MapperFilesMgr getMapperFilesMgr() {
        return mapperFilesMgr;
    }

    public void setMapperFilesMgr(MapperFilesMgr mapperFilesMgr) {
        this.mapperFilesMgr = mapperFilesMgr;
    }
}
