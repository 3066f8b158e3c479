/*
 * Starts Jetty, sets bsp.rest.url to its address, and registers event services /svcA and /svcB
 * with two listeners: L1 for id1 and id2, and L2 for id2 only. The listeners write into a queue,
 * and the tests poll it with timeouts because delivery goes over HTTP.
 */
package com.huawei.bsp.biz.rest.push;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.bsp.TestEnv;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Events published by EventPublishManager reach, over HTTP, the listeners that EventReceiveManager holds.
 */
class EventPushTest {

    private static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    private static Server server;

    @BeforeAll
    static void start() throws Exception {
        server = TestEnv.startServer(new ServletContextHandler());
        // This is the same key RestfulProxy reads when it first builds its shared client, so it is
        // set before anything publishes.
        System.setProperty("bsp.rest.url", TestEnv.baseUrl(server));
        EventReceiveManager.registerEventServcie("/svcA");
        EventReceiveManager.registerEventServcie("/svcB");
        EventReceiveManager.registerListener(event -> RECEIVED.add("L1 " + event.getEventId()), "id1", "id2");
        EventReceiveManager.registerListener(event -> RECEIVED.add("L2 " + event.getEventId()), "id2");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static Event event(String id, String... targets) {
        Event event = new Event();
        event.setEventId(id);
        event.setTargets(targets);
        return event;
    }

    @Test
    void deliversEventToListenersOfItsIdOnEachTarget() throws Exception {
        // The trailing slash in /svcB/ still reaches svcB. Each target runs both id2 listeners in
        // registration order, which gives four entries: L1 then L2, twice.
        EventPublishManager.publishEvent(event("id2", "/svcA", "/svcB/"));
        String[] got = {RECEIVED.poll(10, TimeUnit.SECONDS), RECEIVED.poll(10, TimeUnit.SECONDS),
            RECEIVED.poll(10, TimeUnit.SECONDS), RECEIVED.poll(10, TimeUnit.SECONDS)};
        assertArrayEquals(new String[] {"L1 id2", "L2 id2", "L1 id2", "L2 id2"}, got);
    }

    @Test
    void dropsEventsWithoutTargetsOrListeners() throws Exception {
        Event noTargets = event("id1");
        // event("id1") alone would give an empty array, so null is set explicitly to cover that
        // case as well.
        noTargets.setTargets(null);
        EventPublishManager.publishEvent(noTargets);
        EventPublishManager.publishEvent(event("nobody", "/svcA"));
        EventPublishManager.publishEvent(event("id1", "/svcA"));
        // Only the last event has both a target and a listener; the short final poll confirms that
        // the other two delivered nothing.
        assertEquals("L1 id1", RECEIVED.poll(10, TimeUnit.SECONDS));
        assertNull(RECEIVED.poll(300, TimeUnit.MILLISECONDS));
    }
}
