/*
 * Builds the connection-pool Properties for a relational data source by merging settings from
 * every *datasource.cfg file under the app root's etc/datasource directory with the host, type and
 * SSL flag held by a DataSourceMeta. Those files are read once into a shared properties object,
 * and the settings used are the group named after the source. Static tables keyed by database type
 * supply the driver class, the URL template (plain, or bracketed when the host contains a colon),
 * an SSL suffix and a validation query. All of getProperties runs under a lock on the shared
 * properties, which also guards the static dataSourceType that getProperties stores before getURL
 * reads it.
 */
package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.PropertyParser;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * <p/>
 * Description: This a factory to create DataSource.<br/>
 * Call the {@link #getProperties(String, DataSourceMeta)} to obtain the initialization parameters of the database connection pool
 * Parameters are loaded from the datasource.cfg configuration file in $AppRoot/etc/datasource/
 * 
 */
public final class DbPoolConfig {

    /**
     * LOGGER
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(DbPoolConfig.class);
    
    /**
     * DataSourceType
     */
    private static DataSourceType dataSourceType;

    /**
     * Drivers of different types of databases
     */
    private static final Map<String, String> DRIVER_CLASS = new HashMap<>();

    /**
     * URL patterns for connecting to different types of databases
     */
    private static final Map<String, String> CONN_URL_PATTERN = new HashMap<>();

    /**
     * IPv6
     */
    private static final Map<String, String> CONN_URL_PATTERN_IPV6 = new HashMap<>();

    /**
     * SSL parameters appended to the connection URL
     */
    private static final Map<String, String> CONN_URL_SSL = new HashMap<>();

    /**
     * Validation queries for different types of database connection pools
     */
    private static final Map<String, String> VALID_SQL = new HashMap<>();
    
    /**
     * Read from local datasource.cfg configuration file
     */
    private static final Properties LOCAL_PROPERTIES = new Properties();
    
    /**
     * DEFAULT_MAX_WAIT
     */
    private static final String DEFAULT_MAX_WAIT = "10000";

    static {
        // Driver class per database type key. getProperties looks this up with the type string
        // exactly as DataSourceMeta returns it, and Properties rejects null values, so a type
        // missing here makes setProperty throw.
        DRIVER_CLASS.put("mysql", "com.mysql.jdbc.Driver");
        DRIVER_CLASS.put("sybase", "com.sybase.jdbc4.jdbc.SybDriver");
        DRIVER_CLASS.put("oracle", "oracle.jdbc.driver.OracleDriver");
        DRIVER_CLASS.put("sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        DRIVER_CLASS.put("db2", "com.ibm.db2.jcc.DB2Driver");
        DRIVER_CLASS.put("gauss", "org.postgresql.Driver");
        DRIVER_CLASS.put("greenplum", "org.postgresql.Driver");
        DRIVER_CLASS.put("zenith", "com.huawei.gauss.jdbc.ZenithDriver");
    }

    static {
        // Host URL templates whose placeholders are filled by DataSourceMeta.fillConnUrl. One
        // template already carries a query string, which is why its SSL suffix below starts with
        // '&' rather than '?'.
        CONN_URL_PATTERN.put("mysql", "jdbc:mysql://{ip}:{port}/{dbname}" + "?useUnicode=true"
            + "&characterEncoding=utf-8"
            + "&noAccessToProcedureBodies=true");
        CONN_URL_PATTERN.put("sybase", "jdbc:sybase:Tds:{ip}:{port}/{dbname}");
        CONN_URL_PATTERN.put("oracle", "jdbc:oracle:thin:@{ip}:{port}:{serviceName}");
        CONN_URL_PATTERN.put("sqlserver", "jdbc:sqlserver://{ip}:{port};databaseName={dbname}");
        CONN_URL_PATTERN.put("db2", "jdbc:db2://{ip}:{port}/{dbname}");
        CONN_URL_PATTERN.put("gauss", "jdbc:postgresql://{ip}:{port}/{dbname}");
        CONN_URL_PATTERN.put("greenplum", "jdbc:postgresql://{ip}:{port}/{dbname}");
        CONN_URL_PATTERN.put("zenith", "jdbc:zenith:@{ip}:{port}");
    }

    static {
        // Used instead of the table above when the host contains a colon. The host is wrapped in
        // brackets or given in a key=value form, so its colons are not read as the port separator.
        CONN_URL_PATTERN_IPV6.put("mysql", "jdbc:mysql://address=(protocol=tcp)(host={ip})" 
            + "(port={port})/{dbname}?useUnicode=true"
            + "&characterEncoding=utf-8"
            + "&noAccessToProcedureBodies=true");
        CONN_URL_PATTERN_IPV6.put("sybase", "jdbc:sybase:Tds:[{ip}]:{port}/{dbname}");
        CONN_URL_PATTERN_IPV6.put("oracle", "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=[{ip}])"
            + "(PORT={port}))(CONNECT_DATA=(SERVICE_NAME={serviceName})))");
        CONN_URL_PATTERN_IPV6.put("sqlserver", "jdbc:sqlserver://;serverName={ip};port={port};databaseName={dbname}");
        CONN_URL_PATTERN_IPV6.put("db2", "jdbc:db2://[{ip}]:{port}/{dbname}");
        CONN_URL_PATTERN_IPV6.put("gauss", "jdbc:postgresql://[{ip}]:{port}/{dbname}");
        CONN_URL_PATTERN_IPV6.put("greenplum", "jdbc:postgresql://[{ip}]:{port}/{dbname}");
        CONN_URL_PATTERN_IPV6.put("zenith", "jdbc:zenith:@[{ip}]:{port}");        
    }

    static {
        // Only these type keys have an SSL suffix. For any other type with SSL on, getURL logs an
        // error and returns the URL without a suffix.
        CONN_URL_SSL.put("gauss",
                "?ssl=true&trySSL=true");
        CONN_URL_SSL.put("mysql", "&useSSL=true&requireSSL=true&verifyServerCertificate=true");
        CONN_URL_SSL.put("sybase", "?ENABLE_SSL=true");
        CONN_URL_SSL.put("zenith", "?useSSL=true&requireSSL=true");
    }
    
    static {
        // Query the pool runs to test a connection, stored under validationQuery.
        VALID_SQL.put("mysql", "select 1");
        VALID_SQL.put("sybase", "select 1");
        VALID_SQL.put("oracle", "select 1 from dual");
        VALID_SQL.put("sqlserver", "select 1");
        VALID_SQL.put("db2", "SELECT COUNT(*) FROM SYSIBM.DUAL");
        VALID_SQL.put("gauss", "select 1 from dual");
        VALID_SQL.put("greenplum", "select 1");
        VALID_SQL.put("zenith", "select 1");
    }

    /**
     * No instances; all state and methods are static.
     */
    private DbPoolConfig() {

    }

    /**
     * 
     * @param file file
     * @return boolean
     */
    public static boolean initProperties(File file) {
        // Loads into the shared LOCAL_PROPERTIES, so several matching files merge and a key in a
        // later file replaces one from an earlier file. On an IOException it only logs; the loop
        // in getProperties ignores the result and reads the remaining files.
        try (InputStream is = FileUtil.getFileInputStream(file)) {
            LOCAL_PROPERTIES.load(is);
            return true;
        } catch (IOException e) {
            LOGGER.error("load local datasource properties fail, {}", e.getMessage());
            return false;
        }
    }

    /**
     * Read datasource.cfg
     * Obtain the dataSource settings and merge them with the dsMeta settings to obtain the complete connection pool configuration.
     * 
     * @param dataSource dataSource
     * @param dsMeta dsMeta
     * @return Properties
     */
    public static Properties getProperties(String dataSource, DataSourceMeta dsMeta) {
        // Defaults to READ_WRITE, which leaves out the realserver overrides.
        return getProperties(dataSource, dsMeta, DataSourceType.READ_WRITE);
    }

    /**
     * 
     * Read datasource.cfg
     * Obtain the dataSource settings and merge them with the dsMeta settings to obtain the complete connection pool configuration.
     * 
     * @param dataSource dataSource
     * @param dsMeta dsMeta
     * @param dataSourceType dataSourceType parameter Differentiate between public cloud source and hyper convergence sources.
     * @return Properties
     */
    public static Properties getProperties(String dataSource, DataSourceMeta dsMeta,
        DataSourceType dataSourceType) {
        // The lock covers the lazy file load, the reads of LOCAL_PROPERTIES and the static
        // dataSourceType, which getURL reads later in this same block.
        synchronized (LOCAL_PROPERTIES) {
            File pathFile = new File(DefaultEnvUtil.getAppRoot() + "/etc/datasource/");

            // Must be set before getURL runs, because getURL passes this static value to
            // fillConnUrl.
            DbPoolConfig.dataSourceType = dataSourceType;

            // Files are read only while nothing is loaded. If the directory is missing or the
            // files hold no keys, the scan repeats on every call.
            if (LOCAL_PROPERTIES.isEmpty() && pathFile.isDirectory()) {
                File[] fl = pathFile.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String fname) {
                        return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
                    }
                });

                if (fl != null) {
                    for (File file : fl) {
                        initProperties(file);
                    }
                }
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("getProperties: datasource name is " + dataSource);
            }


            // Settings are grouped by the part of the source name before its first '-'; see
            // getDBName.
            String dataSrc = getDBName(dataSource);
            Properties pro = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(dataSrc, true);
            // maxWait defaults to 10000 ms. Each computeIfPresent lambda returns what setProperty
            // returns, the previous maxTotal or maxWaitMillis, and when there was none the lambda
            // yields null and the old key is removed. Example: maxActive=50 with no maxTotal gives
            // maxTotal=50 and drops maxActive, and the default gives maxWaitMillis=10000 and drops
            // maxWait.
            pro.putIfAbsent("maxWait", DEFAULT_MAX_WAIT);
            pro.computeIfPresent("maxActive", (key, val) -> pro.setProperty("maxTotal", (String) val));
            pro.computeIfPresent("maxWait", (key, val) -> pro.setProperty("maxWaitMillis", (String) val));

            // For REAL_SERVICE, the realserver sub-group of this source's settings gets the same
            // defaults and renaming. It is then laid over pro, so its values win.
            if (DataSourceType.REAL_SERVICE.equals(dataSourceType)) {
                Properties realServerPro = new PropertyParser(pro).getPropertiesByGroup("realserver", true);
                realServerPro.putIfAbsent("maxWait", DEFAULT_MAX_WAIT);
                realServerPro.computeIfPresent("maxWait",
                    (key, val) -> realServerPro.setProperty("maxWaitMillis", (String) val));
                realServerPro.computeIfPresent("maxActive",
                    (key, val) -> realServerPro.setProperty("maxTotal", (String) val));
                pro.putAll(realServerPro);
            }
            String dbType = dsMeta.getType();

            pro.setProperty("driverClassName", DRIVER_CLASS.get(dbType));

            String url = getURL(dsMeta, dbType);
            pro.setProperty("url", url);

            dsMeta.fillConnProps(pro);

            pro.setProperty("validationQuery", VALID_SQL.get(dbType));

            // Entries of the group named by the database type are put last, so any of them
            // replaces a same-named value set above, including url and validationQuery.
            Properties typePro = new PropertyParser(pro).getPropertiesByGroup(dbType, true);

            pro.putAll(typePro);

            return pro;

        }
    }

    /**
     * getDBNameFromDataSourceName
     * 
     * @param dataSource
     *            数据库资源名称
     * @return 数据库名称
     */
    private static String getDBName(String dataSource) {
        // Cuts the name at the first '-' unless that dash starts the marker '-_-'; then the whole
        // name is kept, so several sources of one database type get separate groups. Examples:
        // 'ab-xyz' gives 'ab'; 'ab-_' gives 'ab', since fewer than two characters follow the dash;
        // 'ab-_-x' stays 'ab-_-x'; 'ab' has no dash and stays as it is.
        String dataSrc = dataSource;
        int index = dataSource.indexOf('-');
        if (index != -1) {
            if (index + 2 < dataSource.length()) {
                String multiDatasource = dataSource.substring(index, index + 3);
                if (!"-_-".equals(multiDatasource)) {    // for multiple datasing of same type db
                    dataSrc = dataSource.substring(0, index);
                }
            } else {
                dataSrc = dataSource.substring(0, index);
            }
        }

        return dataSrc;
    }

    /**
     * getURL
     * @param dsMeta
     * @param dbType
     * @return
     */
    private static String getURL(DataSourceMeta dsMeta, String dbType) {
        String ip = dsMeta.getServerName();
        String urlPattern = "";
        // A colon in the server name marks an IPv6 host, so '::1' picks the bracketed template and
        // a dotted IPv4 host picks the plain one. This lookup lower-cases the type; the driver,
        // SSL and query lookups use it as given.
        if (ip.indexOf(':') < 0) {
            urlPattern = CONN_URL_PATTERN.get(dsMeta.getType().toLowerCase(Locale.ENGLISH));
        } else {
            urlPattern = CONN_URL_PATTERN_IPV6.get(dsMeta.getType().toLowerCase(Locale.ENGLISH));
        }

        // Uses the dataSourceType stored by getProperties under the same lock.
        String url = dsMeta.fillConnUrl(urlPattern, dataSourceType);

        if (dsMeta.isSsl()) {
            LOGGER.warn(dbType + " db ssl enabled");
            String sslUrl = CONN_URL_SSL.get(dbType);
            if (sslUrl != null && !sslUrl.isEmpty()) {
                url += sslUrl;
            } else {
                LOGGER.error("db ssl enabled,but not find sslUrl");
            }
        }
        return url;
    }    

    
}
