/*
 * Builds a MyBatis SqlSessionFactory the way a Spring application would: BspDataSource behind a
 * Spring-managed transaction factory, WoodpeckerInterceptor added, and mappers loaded by
 * MyBatisMapperInit and by MapperFilesMgr from the app directory. It first writes two jars, each
 * holding a copy of the app's Config.xml renamed to its namespace. The tests then check the
 * registered statements, how a mapper picks its database, BspDataSource lookups and traced spans.
 */
package com.huawei.bsp.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.TestEnv;
import com.huawei.bsp.mybatis.autowire.CloudSopMapperFactoryBean;
import com.huawei.bsp.mybatis.autowire.Mapper;
import com.huawei.bsp.mybatis.datasource.BspDataSource;
import com.huawei.bsp.mybatis.datasource.DbContextHolder;
import com.huawei.bsp.mybatis.mapper.MapperFilesMgr;
import com.huawei.bsp.util.RealDataSource;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.transaction.SpringManagedTransactionFactory;
import org.springframework.jdbc.BadSqlGrammarException;

/**
 * MyBatis wired as a Spring user wires it: BspDataSource, WoodpeckerInterceptor, MapperFilesMgr, MyBatisMapperInit.
 */
class MyBatisTest {

    private static SqlSessionFactory factory;

    @BeforeAll
    static void init() throws Exception {
        TestEnv.init();
        jar(TestEnv.APP_ROOT.resolve("WEB-INF/classes/mybatis/mysql/war.jar"), "war.jar");
        jar(TestEnv.APP_ROOT.resolve("app/repository/app.jar"), "app.jar");
        factory = newFactory();
        initMappers(factory);
        MapperFilesMgr mgr = new MapperFilesMgr();
        mgr.setSqlSessionFactory(factory);
        // A second manager adds the mappers under APP_ROOT/app to the same factory.
        mgr.loadMapper(TestEnv.APP_ROOT.resolve("app").toString());
    }

    private static SqlSessionFactory newFactory() {
        Configuration configuration = new Configuration(
            new Environment("bsp", new SpringManagedTransactionFactory(), new BspDataSource()));
        // The interceptor sees every statement the factory runs; the tracing test reads the spans
        // it records.
        configuration.addInterceptor(new WoodpeckerInterceptor());
        return new SqlSessionFactoryBuilder().build(configuration);
    }

    private static void initMappers(SqlSessionFactory sqlSessionFactory) {
        MapperFilesMgr mgr = new MapperFilesMgr();
        mgr.setSqlSessionFactory(sqlSessionFactory);
        MyBatisMapperInit mapperInit = new MyBatisMapperInit();
        mapperInit.setMapperFilesMgr(mgr);
        mapperInit.init();
    }

    private static void jar(Path file, String namespace) throws Exception {
        String xml = Files.readString(TestEnv.APP_ROOT.resolve("app/config/mybatis/Config.xml"));
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/mybatis/mysql/" + namespace + ".xml"));
            // Replacing every app.config with the namespace turns app.config.one into war.jar.one,
            // for example, so each copy registers distinct statement ids.
            zip.write(xml.replace("app.config", namespace).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Left non-public to check that the factory bean can still build a proxy for a package-private
     * interface.
     */
    @Mapper(dbName = "appdb")
    interface PackagePrivateMapper {
        @Select("select database()")
        String database();
    }

    private static <T> T mapper(Class<T> mapperInterface) throws Exception {
        CloudSopMapperFactoryBean<T> bean = new CloudSopMapperFactoryBean<>(mapperInterface);
        bean.setSqlSessionTemplate(new SqlSessionTemplate(factory));
        // afterPropertiesSet must run before getObject, as a Spring container would call it.
        bean.afterPropertiesSet();
        return bean.getObject();
    }

    @Test
    void loadsMappersOfAppRootAndRepository() {
        Configuration configuration = factory.getConfiguration();
        // Statement ids from the annotated interface's XML, both directories and both jars must
        // all be registered in the one configuration.
        for (String id : List.of("com.huawei.bsp.mybatis.DemoMapper.database", "war.nested.one", "war.jar.one",
            "app.config.one", "app.sub.one", "app.jar.one")) {
            assertTrue(configuration.hasStatement(id), id);
        }
    }

    @Test
    void initTakesAppRootFromAppBaseHomeElseFails() {
        // clearProperty returns the old value, which is kept so finally can restore APP_ROOT for
        // later tests.
        String root = System.clearProperty("APP_ROOT");
        try {
            // With neither APP_ROOT nor APP_BASE_HOME set, initialisation fails; a fresh factory
            // is used so the shared one stays intact.
            assertThrows(IllegalArgumentException.class, () -> initMappers(newFactory()));
            System.setProperty("APP_BASE_HOME", root);
            SqlSessionFactory other = newFactory();
            initMappers(other);
            assertTrue(other.getConfiguration().hasStatement("war.nested.one"));
        } finally {
            System.setProperty("APP_ROOT", root);
            System.clearProperty("APP_BASE_HOME");
        }
    }

    @Test
    void mapperRunsOnDatabaseOfItsAnnotationElseOfSetting() throws Exception {
        DbContextHolder.clearDBName();
        DemoMapper mapper = mapper(DemoMapper.class);
        // The setting names multidb's information_schema entry, yet the mapper still runs on test
        // because its @Mapper names appdb.
        System.setProperty("bsp.app.datasource", "multidb-_-information_schema");
        try {
            // Run on a pool thread; the holder here is still null afterwards.
            assertEquals("test", CompletableFuture.supplyAsync(mapper::database).get());
            assertNull(DbContextHolder.getDBName());
            // A plain BspDataSource, with no annotation or holder name in effect, falls back to
            // bsp.app.datasource.
            try (Connection conn = new BspDataSource().getConnection()) {
                assertEquals("information_schema", conn.getCatalog());
            }
        } finally {
            System.clearProperty("bsp.app.datasource");
        }
    }

    @Test
    void mapperInterfaceThatIsNotPublicRunsOnDatabaseOfItsAnnotation() throws Exception {
        DbContextHolder.setDBName("rodb");
        try {
            assertEquals("test", mapper(PackagePrivateMapper.class).database());
            // The annotation wins during the call, and the caller's holder value, rodb, is still
            // there afterwards.
            assertEquals("rodb", DbContextHolder.getDBName());
        } finally {
            DbContextHolder.clearDBName();
        }
    }

    @Test
    void bspDataSourceGivesWorkingConnections() throws Exception {
        BspDataSource ds = new BspDataSource();
        RealDataSource real = ds.getRealServerDataSource("appdb").get(0);
        try (Connection one = ds.getDBConnection("appdb"); Connection two = ds.getDBConnection("rodb", true);
            Connection three = ds.getRealServerDBConnection(real)) {
            assertTrue(one.isValid(2) && two.isValid(2) && three.isValid(2));
        }
        // Read-write lookups of rodb and of unknown names give null instead of throwing.
        assertNull(ds.getDBConnection("rodb"));
        assertNull(ds.getDBConnection("nosuch"));
    }

    @Test
    void tracesStatementsOfCurrentTraceWhenEnabled() throws Exception {
        DemoMapper mapper = mapper(DemoMapper.class);
        WoodpeckerTracker tracker = WoodpeckerTrackerFactory.startTrace();
        try {
            mapper.database();
            assertThrows(BadSqlGrammarException.class, mapper::fail);
            // Turning the tracker setting off mid-trace keeps this third call from being recorded.
            System.setProperty("woodpecker.dbtracker.enable", "false");
            mapper.database();
        } finally {
            System.clearProperty("woodpecker.dbtracker.enable");
            WoodpeckerTrackerFactory.endTrace();
        }
        // Runs after endTrace, so it is not recorded either; only the first two calls produce
        // spans.
        assertEquals("test", mapper.database());
        List<WoodpeckerTracker.Span> spans = tracker.getSpans();
        assertEquals(2, spans.size());
        assertEquals("db", spans.get(0).begin().getKind());
        assertEquals("query", spans.get(0).begin().getMethod());
        assertTrue(spans.get(0).begin().getObjectId().startsWith("root@"));
        // Status 0 marks the successful query and 1 the failed update; fail is mapped as an update
        // whose bad SQL raises BadSqlGrammarException.
        assertEquals("0", spans.get(0).end().getExtInfo().getOpsStatus());
        assertEquals("update", spans.get(1).begin().getMethod());
        assertEquals("1", spans.get(1).end().getExtInfo().getOpsStatus());
    }
}
