/*
 * Integration tests that start two local redis-server processes, one standalone and one
 * single-node cluster, and drive DataSourceCenter's sharded, single and cluster pools and the
 * cache operation classes against them. The @BeforeAll step must finish before any test, because
 * every test reaches these servers through the pool names it passes to DataSourceCenter. All tests
 * share one DataSourceCenter singleton and the same Redis keys, so a pool that one test destroys
 * is rebuilt on the next lookup. The static counter in Flaky is also shared, so its expected count
 * holds only if nothing else serializes Flaky.
 */
package com.huawei.bsp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.TestEnv;
import com.huawei.bsp.datasource.DataSourceCenter;
import com.huawei.bsp.redis.oper.ListOper;
import com.huawei.bsp.redis.oper.ListOperWithDB;
import com.huawei.bsp.redis.oper.MapOper;
import com.huawei.bsp.redis.oper.MapOperWithDB;
import com.huawei.bsp.redis.oper.SetOper;
import com.huawei.bsp.redis.oper.SetOperWithDB;
import com.huawei.bsp.redis.oper.SimpleOper;
import com.huawei.bsp.redis.oper.SimpleOperWithDB;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Redis pools of DataSourceCenter and the cache operations, against redis-server processes of the test.
 */
class RedisTest {

    /**
     * Shared by all tests: a pool destroyed in one test is built again the next time any test asks
     * for it by name.
     */
    private static final DataSourceCenter CENTER = DataSourceCenter.getInstance();

    /**
     * Standalone server, started in start and killed in stop.
     */
    private static Process redis;

    /**
     * Single-node cluster server, started in start and killed in stop.
     */
    private static Process cluster;

    /**
     * A record, so it serializes as {"name":...,"n":...} and the assertions compare values by
     * equality.
     */
    record Item(String name, int n) {
    }

    /**
     * Fails to serialize on its first use only.
     */
    static class Flaky {
        /**
         * Counts getName calls across the whole JVM, and is never reset.
         */
        static final AtomicInteger CALLS = new AtomicInteger();

        public String getName() {
            // incrementAndGet gives 1 only on the very first call, so only that call throws.
            if (CALLS.incrementAndGet() == 1) {
                throw new IllegalStateException("first try fails");
            }
            return "flaky";
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestEnv.init();
        redis = TestEnv.startRedis(TestEnv.REDIS_PORT, "r1@app@pw");
        cluster = TestEnv.startRedis(TestEnv.CLUSTER_PORT, "c1@app@pw", "--cluster-enabled", "yes",
            "--cluster-announce-ip", "127.0.0.1");
        try (Jedis jedis = new Jedis("127.0.0.1", TestEnv.CLUSTER_PORT)) {
            jedis.auth("c1@app@pw");
            // Assigns all 16384 hash slots (0 to 16383) to this one node; the cluster only reaches
            // state ok once every slot is covered.
            jedis.clusterAddSlots(IntStream.range(0, 16384).toArray());
            // Polls up to 100 times, 100 ms apart (about 10 s). If the state never turns ok, the
            // loop just ends and only the cluster test fails later.
            for (int i = 0; i < 100 && !jedis.clusterInfo().contains("cluster_state:ok"); i++) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stop() {
        redis.destroy();
        cluster.destroy();
    }

    @Test
    void shardedPoolFollowsCfgAndCanBeDestroyedOrRegistered() {
        ShardedJedisPool pool = CENTER.getRedisPool("cache");
        // The two borrows are open at the same time; try-with-resources gives both back when the
        // block ends.
        try (ShardedJedis one = pool.getResource(); ShardedJedis two = pool.getResource()) {
            one.set("pool:k", "v");
            // A write through one resource read back through the other shows both reach the same
            // server.
            assertEquals("v", two.get("pool:k"));
            // maxActive=2 and whenExhaustedAction=false: a third borrow fails at once
            assertThrows(JedisException.class, pool::getResource);
        }
        // Destroying the pool and then looking it up yields a different object, so the pool is
        // built again on demand.
        CENTER.destroyRedisPool("cache");
        assertNotSame(pool, CENTER.getRedisPool("cache"));
        // Registering an existing pool under a new name makes a lookup by that name return the
        // very same object.
        CENTER.registerRedisPool(Map.of("registered", pool));
        assertSame(pool, CENTER.getRedisPool("registered"));
    }

    @Test
    void singlePoolGivesJedisOfInstance() {
        // Three borrow-and-close rounds check that closeRedis lets the same instance be borrowed
        // again.
        for (int i = 0; i < 3; i++) {
            Jedis jedis = CENTER.getRedis("cache", "r1");
            assertEquals("PONG", jedis.ping());
            CENTER.closeRedis("cache", "r1", jedis);
        }
        // A null instance name still yields a Jedis that answers PING.
        Jedis first = CENTER.getRedis("cache", null);
        assertEquals("PONG", first.ping());
        CENTER.closeRedis("cache", null, first);
        // An unknown instance name gives null rather than an exception.
        assertNull(CENTER.getRedis("cache", "nosuch"));
    }

    @Test
    void singlePoolIsRebuiltWhenConfigChanges() throws Exception {
        // The "moving" entry starts out on DEAD_PORT, so no Jedis is available until the config is
        // edited.
        assertNull(CENTER.getRedis("moving", null));
        // Rewrites the port next to user app in the app version config; the next getRedis must
        // notice the change and connect to REDIS_PORT.
        TestEnv.editAppVersion("\"port\": " + TestEnv.DEAD_PORT + ", \"user\": \"app\"",
            "\"port\": " + TestEnv.REDIS_PORT + ", \"user\": \"app\"");
        Jedis jedis = CENTER.getRedis("moving", null);
        assertEquals("PONG", jedis.ping());
        CENTER.closeRedis("moving", null, jedis);
    }

    @Test
    void clusterRunsCommandsUntilDestroyed() {
        JedisCluster jedisCluster = CENTER.getRedisCluster("clu");
        jedisCluster.set("cluster:k", "v");
        assertEquals("v", jedisCluster.get("cluster:k"));
        // After destroyRedisCluster, the next lookup builds a new JedisCluster.
        CENTER.destroyRedisCluster("clu");
        assertNotSame(jedisCluster, CENTER.getRedisCluster("clu"));
    }

    @Test
    void plainOpersStoreJsonUnderDomainKey() {
        SimpleOper<Item> simple = new SimpleOper<>("simple", "cache");
        simple.set("a", new Item("x", 1));
        assertEquals(new Item("x", 1), simple.get("a", Item.class));
        Jedis jedis = CENTER.getRedis("cache", "r1");
        // The raw Redis key is the domain, a colon, then the key. The value is the record's JSON
        // with its components in declared order.
        assertEquals("{\"name\":\"x\",\"n\":1}", jedis.get("simple:a"));
        simple.expire("a", 100);
        assertTrue(jedis.ttl("simple:a") > 0);
        CENTER.closeRedis("cache", "r1", jedis);
        // clear returns how many keys it deleted, here 1.
        assertEquals(1, simple.clear("a"));
        assertFalse(simple.exists("a"));

        ListOper<String> list = new ListOper<>("list", "cache");
        list.addAll("l", List.of("a", "b", "c"));
        list.add("l", "d");
        list.remove("l", "b");
        list.removeAll("l", Set.of("c"));
        // a,b,c then d, minus b and c, leaves [a, d]. The range 0 to -1 covers the whole list, as
        // in Redis LRANGE.
        assertEquals(List.of("a", "d"), list.get("l", String.class, 0, -1));

        MapOper<Item> map = new MapOper<>("map", "cache");
        map.putAll("m", Map.of("f1", new Item("a", 1), "f2", new Item("b", 2)));
        map.put("m", "f3", new Item("c", 3));
        map.remove("m", "f2");
        // After f2 is removed, get returns values in the order the fields are asked for.
        assertEquals(List.of(new Item("a", 1), new Item("c", 3)), map.get("m", Item.class, "f1", "f3"));
        assertEquals(Map.of("f1", new Item("a", 1), "f3", new Item("c", 3)), map.getAll("m", Item.class));
        assertEquals(Set.of("f1", "f3"), map.keys("m"));
        assertEquals(2, map.values("m", Item.class).size());
        assertEquals(2, map.sizeof("m"));
        assertTrue(map.exists("m", "f1"));

        SetOper<Item> set = new SetOper<>("set", "cache");
        set.addAll("s", Set.of(new Item("a", 1), new Item("b", 2)));
        set.add("s", new Item("c", 3));
        set.remove("s", new Item("a", 1));
        set.removeAll("s", Set.of(new Item("b", 2)));
        assertEquals(Set.of(new Item("c", 3)), set.get("s", Item.class));

        // A name with no Redis config makes even exists throw RedisAccessException.
        assertThrows(RedisAccessException.class, () -> new SimpleOper<Item>("x", "noredis").exists("a"));
    }

    @Test
    void withDbOpersFallBackToExecutorAndFillCache() {
        AtomicInteger dbCalls = new AtomicInteger();
        SimpleOperWithDB<Item> simple = new SimpleOperWithDB<>("wdb", "cache");
        // Clearing the key first means the first get below is a cache miss.
        simple.del("a", () -> null);
        // The miss runs the executor (dbCalls becomes 1) and stores its result. The second get
        // hits the cache, so dbCalls stays 1.
        assertEquals(new Item("db", 1), simple.get("a", Item.class, () -> new Item("db", dbCalls.incrementAndGet())));
        assertEquals(new Item("db", 1), simple.get("a", Item.class, () -> new Item("db", dbCalls.incrementAndGet())));
        assertEquals(1, dbCalls.get());
        assertEquals(new Item("new", 2), simple.set("a", () -> new Item("new", 2)));
        // A cache hit never touches the executor, so null is accepted here.
        assertEquals(new Item("new", 2), simple.get("a", Item.class, null));
        // del runs its executor (dbCalls becomes 2) and removes the cached key.
        simple.del("a", () -> new Item("gone", dbCalls.incrementAndGet()));
        assertFalse(simple.getOper().exists("a"));
        assertEquals(2, dbCalls.get());
        simple.set("a", () -> new Item("old", 3));
        // When the executor gives null, set returns null and deletes the cached key rather than
        // storing anything.
        assertNull(simple.set("a", () -> null));
        assertFalse(simple.getOper().exists("a"));
        assertThrows(RedisAccessException.class,
            () -> new SimpleOperWithDB<Item>("x", "noredis").set("a", () -> new Item("db", 4)));

        SimpleOperWithDB<Flaky> flaky = new SimpleOperWithDB<>("wdb", "cache");
        // The first serialization fails because getName throws. A count of 2 plus the stored key
        // show that set serialized a second time and succeeded.
        flaky.set("flaky", Flaky::new);
        assertEquals(2, Flaky.CALLS.get());
        assertTrue(flaky.getOper().exists("flaky"));

        ListOperWithDB<String> list = new ListOperWithDB<>("wdb", "cache");
        list.set("l", () -> List.of("a", "b"));
        assertEquals(List.of("a", "b"), list.get("l", String.class, 0, -1, () -> List.of("db")));
        list.del("l", () -> null);
        // After del, the list read misses the cache and falls back to the executor's value.
        assertEquals(List.of("db"), list.get("l", String.class, 0, -1, () -> List.of("db")));

        MapOperWithDB<String> map = new MapOperWithDB<>("wdb", "cache");
        map.set("m", () -> Map.of("f1", "a", "f2", "b"));
        // A second set replaces the whole hash, so f2 is gone and only f1=c remains.
        map.set("m", () -> Map.of("f1", "c"));
        assertEquals(Map.of("f1", "c"), map.getAll("m", String.class, () -> Map.of()));
        map.set("m", () -> null);
        assertFalse(map.getOper().exists("m"));
        // On a missing key, get with fields returns the executor's list as it is.
        assertEquals(List.of("x", "y"), map.get("m", String.class, () -> List.of("x", "y"), "f1", "f2"));
        Map<String, String> all = Map.of("f1", "x", "f2", "y", "f3", "z");
        // getAll stores the executor's full map. The next get then reads z for f3 from the cache,
        // not the executor's "db".
        assertEquals(all, map.getAll("m", String.class, () -> all));
        assertEquals(List.of("z"), map.get("m", String.class, () -> List.of("db"), "f3"));

        SetOperWithDB<String> set = new SetOperWithDB<>("wdb", "cache");
        set.del("s", () -> null);
        assertEquals(Set.of("db"), set.get("s", String.class, () -> Set.of("db")));
        set.set("s", () -> Set.of("a", "b"));
        // After set, the cached set wins over the executor's fallback.
        assertEquals(Set.of("a", "b"), set.get("s", String.class, () -> Set.of("db")));
    }
}
