/*
 * Exercises the DataSourceCenter singleton with data sources named in the test app root's
 * appversion.json and secret files. Each test opens real connections and reads the current
 * database to tell which configured entry served it.
 */
package com.huawei.bsp.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.TestEnv;
import com.huawei.bsp.util.RealDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DB data sources of DataSourceCenter, from the test app root's config, against the local MariaDB.
 */
class DataSourceCenterTest {

    private static DataSourceCenter center;

    @BeforeAll
    static void init() {
        TestEnv.init();
        center = DataSourceCenter.getInstance();
    }

    /**
     * Returns the first column of the first row, and closes connection, statement and result set
     * so pooled connections go back.
     */
    static String query(DataSource ds, String sql) throws SQLException {
        try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void runsSqlOnConfiguredDatabase() throws Exception {
        assertEquals("test", query(center.getDBDataSource("appdb"), "SELECT DATABASE()"));
        // The one-argument lookup matches the read-write (false) lookup and returns the very same
        // cached instance.
        assertSame(center.getDBDataSource("appdb"), center.getDBDataSource("appdb", false));
    }

    @Test
    void appliesPoolSettingsOfTheCfg() throws Exception {
        DataSource ds = center.getDBDataSource("appdb");
        assertEquals("1234", query(ds, "SELECT @@session.wait_timeout"));
        // maxActive=2 and maxWait=300: a third connection times out
        try (Connection one = ds.getConnection(); Connection two = ds.getConnection()) {
            long start = System.currentTimeMillis();
            // The third borrow must fail within the 300 ms wait plus slack rather than block.
            assertThrows(SQLException.class, ds::getConnection);
            assertTrue(System.currentTimeMillis() - start < 3000);
        }
        // The real server source keeps its own pool values, 5, 10000 and 1, separate from the data
        // source above.
        BasicDataSource real = center.getRealServerDataSource("appdb").get(0).getBasicDataSource();
        assertEquals(5, real.getMaxTotal());
        assertEquals(10000, real.getMaxWaitMillis());
        assertEquals(1, real.getInitialSize());
    }

    @Test
    void usesMetasInTurnAndSelectsByDbName() throws Exception {
        DataSource multi = center.getDBDataSource("multidb");
        // Two metas are used in turn, so two successive queries land on different databases;
        // comparing as a set ignores which one comes first.
        assertEquals(Set.of("test", "information_schema"),
            Set.of(query(multi, "SELECT DATABASE()"), query(multi, "SELECT DATABASE()")));
        // The -_- suffix picks the meta whose database is information_schema, on every call.
        DataSource one = center.getDBDataSource("multidb-_-information_schema");
        assertEquals("information_schema", query(one, "SELECT DATABASE()"));
        assertEquals("information_schema", query(one, "SELECT DATABASE()"));
        // a plain hyphen names no db
        assertEquals("test", query(center.getDBDataSource("app-db"), "SELECT DATABASE()"));
        // etc/secret/database/secretdb.json overrides appversion.json
        assertEquals("information_schema", query(center.getDBDataSource("secretdb"), "SELECT DATABASE()"));
    }

    @Test
    void readOnlySourceUsesReadPort() throws Exception {
        assertEquals("test", query(center.getDBDataSource("rodb", true), "SELECT DATABASE()"));
        // Without the read-only flag, rodb has no working source, so even SELECT 1 fails.
        assertThrows(SQLException.class, () -> query(center.getDBDataSource("rodb"), "SELECT 1"));
    }

    @Test
    void buildsRealServerSourcesWithTypeUrls() throws Exception {
        List<RealDataSource> multi = center.getRealServerDataSource("multidb");
        assertEquals(2, multi.size());
        assertEquals(multi.get(0).getUrl(), multi.get(0).getBasicDataSource().getUrl());
        try (Connection conn = multi.get(1).getBasicDataSource().getConnection()) {
            assertTrue(conn.isValid(2));
        }
        // ssldb's meta gives an IPv6 host in the address=(...) form, with the SSL flags appended
        // after the fixed parameters.
        assertEquals("jdbc:mysql://address=(protocol=tcp)(host=::1)(port=3306)/test?useUnicode=true"
            + "&characterEncoding=utf-8&noAccessToProcedureBodies=true"
            + "&useSSL=true&requireSSL=true&verifyServerCertificate=true",
            center.getRealServerDataSource("ssldb").get(0).getUrl());
        center.destroyRealServerDataSourcePool();
        assertNotSame(multi, center.getRealServerDataSource("multidb"));
    }

    @Test
    void registeredSourcesAreReturnedForTheirNames() throws Exception {
        DataSource ds = center.getDBDataSource("multidb-_-information_schema");
        // Each map binds the name to a source for its lookup kind: read-write, read-only or real
        // server.
        center.registerDBDataSources(Map.of("reg", ds));
        center.registerReadDBDataSources(Map.of("reg", ds));
        List<RealDataSource> real = center.getRealServerDataSource("appdb");
        center.registerRealServiceDBDataSources(Map.of("reg", real));
        assertSame(ds, center.getDBDataSource("reg"));
        assertSame(ds, center.getDBDataSource("reg", true));
        assertSame(real, center.getRealServerDataSource("reg"));
        // Null and empty maps are accepted and leave earlier registrations in place.
        center.registerDBDataSources(null);
        center.registerDBDataSources(new HashMap<>());
        assertSame(ds, center.getDBDataSource("reg"));
    }

    @Test
    void failsOnMissingOrBadConfigAndFollowsChanges() throws Exception {
        // An unknown name still returns a DataSource; the failure shows only on getConnection,
        // with this message.
        SQLException none = assertThrows(SQLException.class, () -> center.getDBDataSource("nosuch").getConnection());
        assertEquals("no datasource configured", none.getMessage());
        // badpw's config fails on connect with IllegalArgumentException, not SQLException.
        assertThrows(IllegalArgumentException.class, () -> center.getDBDataSource("badpw").getConnection());
        DataSource changing = center.getDBDataSource("chgdb");
        assertEquals("test", query(changing, "SELECT DATABASE()"));
        // The same DataSource object follows an edit of appversion.json with no reload call,
        // because the config is reread from the file.
        TestEnv.editAppVersion("\"chgdb\": [{\"dbName\": \"test\"", "\"chgdb\": [{\"dbName\": \"information_schema\"");
        assertEquals("information_schema", query(changing, "SELECT DATABASE()"));
    }
}
