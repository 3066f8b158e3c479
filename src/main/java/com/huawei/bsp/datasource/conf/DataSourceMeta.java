/*
 * Holds one configured data source entry and turns it into connection inputs: a URL filled from a
 * pattern, username and password properties, or a Jedis shard descriptor. Instances come from the
 * nested builder or the package-private constructors, and toBuilder copies every field back into a
 * builder so an altered copy can be built. The passwd field is expected in encrypted form;
 * fillConnProps, getReidsPasswd and getJedisShardInfo decrypt it through CipherManager on each
 * call, and a failed decryption surfaces as IllegalArgumentException. equals compares all thirteen
 * fields, while hashCode uses only dbName.
 */
package com.huawei.bsp.datasource.conf;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.JedisShardInfo;

/**
 *  dataSource config entity define
 * **/
public class DataSourceMeta {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceMeta.class);

    private String dbName;
    private String type;
    private String containerMode;
    private String serverName;
    private String serviceName;
    /**
     * Port used for every connection type except READ; fillConnUrl switches to readPort only when
     * READ is requested.
     */
    private int port;
    private String user;
    /**
     * Held as ciphertext; only the private decrypt method turns it into plain text, on demand.
     */
    private String passwd;
    private boolean ssl;
    private String sslCA;
    private String region;
    private int readPort;
    private String extentExp;

    /**
     * Leaves every reference field null, both ports 0 and ssl false.
     */
    DataSourceMeta() {
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (obj instanceof DataSourceMeta) {
            DataSourceMeta meta = (DataSourceMeta) obj;
            // String fields go through stringEqual so two null values count as equal; passwd is
            // compared in its stored, encrypted form.
            return stringEqual(dbName, meta.dbName)
                    && stringEqual(type, meta.type)
                    && stringEqual(containerMode, meta.containerMode)
                    && stringEqual(serverName, meta.serverName)
                    && stringEqual(serviceName, meta.serviceName)
                    && stringEqual(sslCA, meta.sslCA)
                    && stringEqual(region, meta.region)
                    && stringEqual(user, meta.user)
                    && stringEqual(passwd, meta.passwd)
                    && stringEqual(extentExp, meta.extentExp)
                    && port == meta.port
                    && ssl == meta.ssl
                    && readPort == meta.readPort;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing on dbName alone stays consistent with equals, because equal objects share
        // dbName; a null dbName hashes to 0. Because setters can change dbName, an instance whose
        // dbName is altered after insertion into a hash-based collection can no longer be found
        // there.
        return dbName == null ? 0 : dbName.hashCode();
    }

    /**
     * fill DataSourceMeta property to connstring.
     *
     * @param urlPattern target conn pattern
     * @return target conn ready
     * **/
    @Deprecated
    public String fillConnUrl(String urlPattern) {
        // Always fills the read-write port, never readPort.
        return fillConnUrl(urlPattern, DataSourceType.READ_WRITE);
    }

    /**
     * fill DataSourceMeta property to connstring.
     *
     * @param urlPattern target conn pattern
     * @param dataSourceType application dataSource read type
     * @return target conn ready
     * **/
    public String fillConnUrl(String urlPattern, DataSourceType dataSourceType) {
        // Example: port 5432, readPort 5433; READ gives 5433, while READ_WRITE or a null type
        // gives 5432, since READ.equals(null) is false.
        int connPort = DataSourceType.READ.equals(dataSourceType) ? this.readPort : this.port;
        return urlPattern.replace("{ip}", StringUtils.defaultString(getServerName(), ""))
                .replace("{port}", String.valueOf(connPort))
                .replace("{dbname}", StringUtils.defaultString(getDbName(), ""))
                .replace("{serviceName}", StringUtils.defaultString(getServiceName(), ""));
    }

    /**
     * fill DataSourceMeta property to connProperties.
     *
     * @param connProp target connProperties
     * **/
    public void fillConnProps(Properties connProp) {
        // Properties rejects null values, so a null user throws NullPointerException here.
        connProp.setProperty("username", user);
        // If decryption fails, IllegalArgumentException propagates, but the username has already
        // been written into connProp.
        connProp.setProperty("password", decrypt(passwd));
    }

    /**
     * get decrypted redis passwd.
     *
     * @return  redis passwd ready
     */
    public String getReidsPasswd() {
        // Example: dbName "r1", user "u" and a password decrypting to "p" give "r1@u@p"; a null
        // dbName or user appears as the text "null".
        return getDbName() + "@" + getUser() + "@" + decrypt(getPasswd());
    }

    /**
     * get jedis Redis shard info.
     *
     * @return Redis shard info.
     * **/
    public JedisShardInfo getJedisShardInfo() {
        // Jedis treats the third argument as the shard name, so dbName becomes the shard's name,
        // not a database index.
        JedisShardInfo shard = new JedisShardInfo(this.getServerName(), this.getPort(), this.getDbName());
        // Skips decryption entirely for a null or empty passwd, leaving the shard without a
        // password.
        if (this.getPasswd() != null && !this.getPasswd().isEmpty()) {
            shard.setPassword(this.getReidsPasswd());
        }
        return shard;
    }

    /**
     * A null text throws NullPointerException at toCharArray; that exception is not caught here.
     */
    private static String decrypt(String text) {
        char[] rs = null;
        try {
            CipherManager cm = CipherManager.getInstance();
            rs = cm.decryptV2(text.toCharArray(), KeyType.LOCAL, "common_local");

            // A null result from decryptV2 counts as failure. The IllegalArgumentException thrown
            // here is not a CipherException, so it bypasses the catch below.
            if (rs == null) {
                throw new IllegalArgumentException("decrypt failed.");
            }

            return new String(rs);
        } catch (CipherException e) {
            // Only the cause's message is logged; the exception thrown next carries a fixed
            // message and no cause.
            LOGGER.error("bad text to decrypt.{}", e.getMessage());
            throw new IllegalArgumentException("bad text to decrypt.");
        } finally {
            // Runs on both return and throw, wiping the decrypted char buffer; new String(rs) has
            // already copied the characters, so the returned value is unaffected.
            CipherUtil.clearArray(rs);
        }
    }

    private boolean stringEqual(String strOne, String strTwo) {
        // Null matches only null; otherwise String.equals decides, and it is false for a null
        // second argument.
        if (strOne == null) {
            return (strTwo == null);
        }
        return strOne.equals(strTwo);
    }

    /**
     * All-fields constructor used by DataSourceMetaBuilder.build; parameter order must match the
     * call there.
     */
    DataSourceMeta(final String dbName,
                   final String type, final String containerMode,
                   final String serverName, final String serviceName,
                   final int port, final String user,
                   final String passwd, final boolean ssl,
                   final String sslCA, final String region,
                   final int readPort, final String extentExp) {
        this.dbName = dbName;
        this.type = type;
        this.containerMode = containerMode;
        this.serverName = serverName;
        this.serviceName = serviceName;
        this.port = port;
        this.user = user;
        this.passwd = passwd;
        this.ssl = ssl;
        this.sslCA = sslCA;
        this.region = region;
        this.readPort = readPort;
        this.extentExp = extentExp;
    }

    /**
     * Returns a new builder for {@link DataSourceMeta}.
     */
    public static DataSourceMetaBuilder builder() {
        return new DataSourceMetaBuilder();
    }

    /**
     * Convert to a new builder for {@link DataSourceMeta}.
     * @return current DataSourceMetaBuilder
     */
    public DataSourceMetaBuilder toBuilder() {
        // Copies all thirteen fields, passwd still encrypted, so build() on the result yields an
        // object equal to this one.
        return new DataSourceMetaBuilder().dbName(dbName).type(type).containerMode(containerMode)
                .serverName(serverName).serviceName(serviceName).port(port)
                .user(user).passwd(passwd).ssl(ssl)
                .sslCA(sslCA).region(region).readPort(readPort)
                .extentExp(extentExp);
    }

    public String getDbName() {
        return dbName;
    }

    public String getType() {
        return type;
    }

    public String getContainerMode() {
        return containerMode;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPasswd() {
        return passwd;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getSslCA() {
        return sslCA;
    }

    public String getRegion() {
        return region;
    }

    public int getReadPort() {
        return readPort;
    }

    public String getExtentExp() {
        return extentExp;
    }

    /**
     * Changes the only field hashCode reads.
     */
    public void setDbName(final String dbName) {
        this.dbName = dbName;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setContainerMode(final String containerMode) {
        this.containerMode = containerMode;
    }

    public void setServerName(final String serverName) {
        this.serverName = serverName;
    }

    public void setServiceName(final String serviceName) {
        this.serviceName = serviceName;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public void setUser(final String user) {
        this.user = user;
    }

    public void setPasswd(final String passwd) {
        this.passwd = passwd;
    }

    public void setSsl(final boolean ssl) {
        this.ssl = ssl;
    }

    public void setSslCA(final String sslCA) {
        this.sslCA = sslCA;
    }

    public void setRegion(final String region) {
        this.region = region;
    }

    public void setReadPort(final int readPort) {
        this.readPort = readPort;
    }

    public void setExtentExp(final String extentExp) {
        this.extentExp = extentExp;
    }

    /**
     * dataSourceMeta builder.
     * **/
    public static class DataSourceMetaBuilder {

        private String dbName;
        private String type;
        private String containerMode;
        private String serverName;
        private String serviceName;
        private int port;
        private String user;
        private String passwd;
        private boolean ssl;
        private String sslCA;
        private String region;
        private int readPort;
        private String extentExp;

        /**
         * Package-private; callers outside the package obtain a builder through
         * DataSourceMeta.builder() or toBuilder().
         */
        DataSourceMetaBuilder() {
        }

        public DataSourceMetaBuilder dbName(final String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DataSourceMetaBuilder type(final String type) {
            this.type = type;
            return this;
        }

        public DataSourceMetaBuilder containerMode(final String containerMode) {
            this.containerMode = containerMode;
            return this;
        }

        public DataSourceMetaBuilder serverName(final String serverName) {
            this.serverName = serverName;
            return this;
        }

        public DataSourceMetaBuilder serviceName(final String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public DataSourceMetaBuilder port(final int port) {
            this.port = port;
            return this;
        }

        public DataSourceMetaBuilder user(final String user) {
            this.user = user;
            return this;
        }

        public DataSourceMetaBuilder passwd(final String passwd) {
            this.passwd = passwd;
            return this;
        }

        public DataSourceMetaBuilder ssl(final boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        public DataSourceMetaBuilder sslCA(final String sslCA) {
            this.sslCA = sslCA;
            return this;
        }

        public DataSourceMetaBuilder region(final String region) {
            this.region = region;
            return this;
        }

        public DataSourceMetaBuilder readPort(final int readPort) {
            this.readPort = readPort;
            return this;
        }

        public DataSourceMetaBuilder extentExp(final String extentExp) {
            this.extentExp = extentExp;
            return this;
        }

        /**
         * Fields never set stay null, 0 or false, so a bare build() matches the no-arg
         * constructor's state.
         */
        public DataSourceMeta build() {
            return new DataSourceMeta(dbName, type, containerMode, serverName,
                    serviceName, port, user, passwd, ssl, sslCA, region, readPort, extentExp);
        }

        @Override
        public String toString() {
            // Lists every field's current value in declaration order, passwd in its stored form.
            return "DataSourceMeta.DataSourceMetaBuilder(dbName=" + this.dbName
                    + ", type=" + this.type + ", containerMode=" + this.containerMode
                    + ", serverName=" + this.serverName + ", serviceName=" + this.serviceName
                    + ", port=" + this.port + ", user=" + this.user + ", passwd="
                    + this.passwd + ", ssl=" + this.ssl + ", sslCA=" + this.sslCA + ", region="
                    + this.region + ", readPort=" + this.readPort + ", extentExp=" + extentExp + ")";
        }
    }
}
