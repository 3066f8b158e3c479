/*
 * Parses MyBatis mapper XML into the Configuration of the injected SqlSessionFactory, which must
 * be set before any load call, or the call logs and returns. loadMapper walks an application
 * directory: first its config/mybatis folder and each immediate subfolder, then its repository
 * folder, each through loadMapperFilesFromDir. Listed .xml files are parsed directly, .jar and
 * .war archives are scanned for entries under the mybatis folder of the current database type, and
 * directories are searched either at the exploded-war path or recursively.
 */
package com.huawei.bsp.mybatis.mapper;

import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.FilePathAnonyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;

public class MapperFilesMgr {
    private static final String JAR_META_INF_MYBATIS = "META-INF/mybatis";
    private static final String WAR_META_INF_MYBATIS = "WEB-INF/classes/META-INF/mybatis";
    private static final OssLog LOGGER = OssLogFactory.getLogger(MapperFilesMgr.class);
    /**
     * Archive suffixes pass the filter so loadFromFile can open them; directories pass whatever
     * their name.
     */
    private static String filterPattern = ".xml;.jar;.war";
    private SqlSessionFactory sqlSessionFactory;

    public void loadMapperFilesFromWarDir(String dirPath) {
        File mapperDir = new File(dirPath);
        if (!mapperDir.exists()) {
            LOGGER.error("dir: {} is not exist", dirPath);
            return;
        }
        if (sqlSessionFactory == null) {
            LOGGER.error("error :sqlSessionFactory is null");
            return;
        }
        // Unlike loadMapperFilesFromDir, an empty listing is logged as an error here, and no
        // default class loader is set.
        File[] mapperfiles = mapperDir.listFiles(new MapperFileFilter(filterPattern));
        if (mapperfiles == null || mapperfiles.length == 0) {
            LOGGER.error("No mybatis mapper to load!");
            return;

        }
        // One catch wraps the whole loop, so an IOException from any entry stops loading the
        // entries listed after it.
        try {
            Configuration configuration = sqlSessionFactory.getConfiguration();
            for (File dirFile : mapperfiles) {
                if (dirFile.isFile()) {
                    loadFromFile(configuration, dirFile);
                } else if (dirFile.isDirectory()) {
                    loadFromStandardDir(configuration, dirFile);
                }
            }
        } catch (IOException e) {
            LOGGER.error("load mapper files error");
        }
    }

    public SqlSessionFactory getSqlSessionFactory() {
        return sqlSessionFactory;
    }

    public void loadMapperFilesFromDir(String dirPath) {
        File mapperDir = new File(dirPath);
        if (mapperDir == null || !mapperDir.exists()) {
            LOGGER.error("dir: {} is not exist", dirPath);
            return;
        }
        // Makes this class's loader MyBatis's global default, which Resources uses when loading
        // classes named in the mapper XML.
        Resources.setDefaultClassLoader(this.getClass().getClassLoader());
        File[] mapperfiles = mapperDir.listFiles(new MapperFileFilter(filterPattern));
        if (sqlSessionFactory == null || mapperfiles == null) {
            LOGGER.error("error :sqlSessionFactory or mapperfiles is null");
            return;
        }
        // Same single catch as loadMapperFilesFromWarDir, but subdirectories go to loadFromDir
        // instead of a recursive search.
        try {
            Configuration configuration = sqlSessionFactory.getConfiguration();
            for (File file : mapperfiles) {
                if (file.isFile()) {
                    loadFromFile(configuration, file);
                } else if (file.isDirectory()) {
                    loadFromDir(configuration, file);
                }
            }
        } catch (IOException e) {
            LOGGER.error("load mapper files error");
        }
    }

    public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
        this.sqlSessionFactory = sqlSessionFactory;
    }

    private void loadFromStandardDir(Configuration configuration, File file) throws IOException {
        // Recurses through every subdirectory; files that are not .xml, archives included, are
        // dropped by loadMapperXMLFile.
        File[] warMapperfiles = file.listFiles(new MapperFileFilter(filterPattern));
        if (null == warMapperfiles) {
            return;
        }
        for (File warFile : warMapperfiles) {
            if (warFile.isFile()) {
                loadMapperXMLFile(configuration, warFile);
            } else if (warFile.isDirectory()) {
                loadFromStandardDir(configuration, warFile);
            }
        }
    }

    private void loadFromDir(Configuration configuration, File file) throws IOException {
        // Looks only in <dir>/WEB-INF/classes/META-INF/mybatis/<dbType>, as in an exploded war,
        // without descending further; a missing folder makes listFiles return null and the method
        // return.
        File warMapperFile = new File(file.getCanonicalPath() + File.separator + WAR_META_INF_MYBATIS + File.separator
                + AppVersionUtil.getInstance().getDbType());
        File[] warMapperfiles = warMapperFile.listFiles(new MapperFileFilter(filterPattern));
        if (null == warMapperfiles) {
            return;
        }
        for (File warFile : warMapperfiles) {
            if (warFile.isFile()) {
                loadMapperXMLFile(configuration, warFile);
            }
        }
    }

    private void loadFromFile(Configuration configuration, File file)
            throws IOException {
        if (file.getName().endsWith(".jar") || file.getName().endsWith(".war")) {
            loadMapperJARFile(configuration, file);
        } else {
            loadMapperXMLFile(configuration, file);
        }
    }

    private void loadMapperXMLFile(Configuration configuration, File file) throws IOException {
        // Archives reach here from the recursive walk and are skipped, because only loadFromFile
        // opens them.
        if (!file.getName().endsWith(".xml")) {
            return;
        }
        try (FileInputStream fileInput = FileUtil.getFileInputStream(file)) {
            // The file URI is the resource name MyBatis records as loaded, so a second parse under
            // the same URI does not re-read the mapper content.
            this.loadMapperFileIntoMybatis(fileInput, configuration, file.toURI().toString(),
                    configuration.getSqlFragments());
        }
    }

    /**
     * Close errors are only logged, so they cannot replace an exception already leaving the try
     * block.
     */
    private void closeJarFile(ZipFile zipFile) {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException closeJarfileException) {
                LOGGER.error("load mapper file error,load next file...closeJarfileException");
            }
        }
    }

    private void loadMapperJARFile(Configuration configuration, File file) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            String dbType = AppVersionUtil.getInstance().getDbType();
            String metaInf = JAR_META_INF_MYBATIS;
            // A war keeps mappers under WEB-INF/classes and a jar at its root; in a jar, an entry
            // META-INF/mybatis/<dbType>/user.xml is parsed and unrelated entries are passed over.
            if (file.getName().endsWith(".war")) {
                metaInf = WAR_META_INF_MYBATIS;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String fileName = zipEntry.getName();
                if (fileName.startsWith(metaInf + "/" + dbType) && fileName.endsWith(".xml")) {
                    try (InputStream fileInput = zipFile.getInputStream(zipEntry)) {
                        this.loadMapperFileIntoMybatis(fileInput, configuration, zipEntry.getName(),
                                configuration.getSqlFragments());
                    } catch (IOException e) {
                        LOGGER.error("load mapper file error,load next file...");
                    }
                }
            }
        } finally {
            closeJarFile(zipFile);
        }
    }

    public void loadMapper(String appPath) {
        // load mapper xml files from app deploy dir
        LOGGER.warn("start to load app mapper files,appPath:{}", FilePathAnonyUtil.anony(appPath, 0));
        String mapperRoot = appPath + File.separator + "config" + File.separator + "mybatis";
        File mapperDir = FileUtil.getFile(mapperRoot);
        // Top-level files and exploded wars load first, then each subfolder is listed on its own,
        // so its own .xml files and archives are parsed too.
        if (mapperDir != null && mapperDir.exists()) {
            loadMapperFilesFromDir(mapperRoot);
            File[] mapperfiles = mapperDir.listFiles();
            if (mapperfiles != null) {
                for (File mapperSubDir : mapperfiles) {
                    if (mapperSubDir.isDirectory()) {
                        try {
                            // A failure resolving one subfolder's path is logged, and the
                            // remaining subfolders still load.
                            loadMapperFilesFromDir(mapperSubDir.getCanonicalPath());
                        } catch (IOException e) {
                            LOGGER.error("Get mapperSubPath error!");
                        }
                    }
                }
            }
        } else {
            LOGGER.error("load mapper files, dir is not exist");
        }

        // load mapper xml files from jar
        String jarPath = appPath + File.separator + "repository";
        File jarMapperDir = new File(jarPath);
        if (jarMapperDir != null && jarMapperDir.exists()) {
            // The repository folder gets the same pass as a mapper folder, which opens its
            // archives and reads their database-type mapper entries.
            loadMapperFilesFromDir(jarPath);
        } else {
            LOGGER.error("load mapper from jar files,dir: {} is not exist", jarPath);
        }
    }

    /**
     * Synchronized on this manager so two loads through it never build into the shared
     * Configuration at once; a parse error escapes as a MyBatis runtime exception.
     */
    private synchronized void loadMapperFileIntoMybatis(InputStream inputStream, Configuration configuration,
                                                        String resource, Map<String, XNode> sqlFragments) {
        new XMLMapperBuilder(inputStream, configuration, resource, sqlFragments).parse();
    }
}
