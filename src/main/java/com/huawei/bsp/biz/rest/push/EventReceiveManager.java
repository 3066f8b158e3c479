/*
 * Dispatches events received over REST to in-process listeners. receiveEvent queues an event, and
 * a single background thread, begun at class load, takes each one and calls every listener
 * registered for its event id in turn. registerListener builds the per-id listener lists.
 * registerEventServcie exposes EventService under a context path in the default resource pool so
 * that events can be PUT in. An event whose id has no listener yet is logged and dropped.
 */
package com.huawei.bsp.biz.rest.push;

import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.exception.ROAException;
import com.huawei.bsp.roa.pool.ResourcePoolFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件接收管理器
 */
public class EventReceiveManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventReceiveManager.class);

    private static final int MAX_SIZE = 2000;

    /**
     * Holds up to 2000 events. add throws IllegalStateException when the queue is full, so the
     * call that delivered the event fails instead of waiting.
     */
    private static final BlockingQueue<Event> RECEIVED_EVENTS = new LinkedBlockingQueue<Event>(MAX_SIZE);

    /**
     * Maps an event id to its listeners. CopyOnWriteArrayList lets the dispatcher iterate while
     * another thread registers; the iteration sees the list as it was when it began.
     */
    private static final ConcurrentHashMap<String, List<EventListener>> LISTENERS =
            new ConcurrentHashMap<String, List<EventListener>>();

    private static final String DEFAULT_INSTNAME = "default";

    /**
     * With a single thread, listeners run one at a time in queue order, so a slow listener delays
     * every later event.
     */
    private static ExecutorService eventDispatcher = Executors.newSingleThreadExecutor();

    static {
        eventDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                Event event;
                while (true) {
                    try {
                        event = RECEIVED_EVENTS.take();

                        // Events without an id are skipped without logging.
                        if (event==null || event.getEventId()==null) {
                            continue;
                        }

                        List<EventListener> listeners = LISTENERS.get(event.getEventId());

                        if (listeners==null || listeners.isEmpty()) {
                            LOGGER.error("no registered listener for {}", event.getEventId());
                            continue;
                        }

                        for (EventListener listener : listeners) {
                            // A RuntimeException is caught per listener, so the remaining
                            // listeners still receive the event.
                            try {
                                listener.onEvent(event);
                            } catch (RuntimeException e) {
                                LOGGER.error("dispatch event interruped", e);
                            }
                        }
                    } catch (InterruptedException e) {
                        LOGGER.error("take received event interruped");
                    } catch (Exception e) {
                        LOGGER.error("dispatch event interruped", e);
                    }
                }
            }
        });
    }

    /**
     * 处理接收到的事件
     */
    public static void receiveEvent(Event event) {
        RECEIVED_EVENTS.add(event);
    }

    /**
     * 注册事件监听器
     */
    public static void registerListener(EventListener listener, String... eventIds) {
        if (eventIds==null || listener==null) {
            return;
        }

        // Nothing prevents duplicates: the same listener registered twice for one id is called
        // twice per event.
        for (String eventId : eventIds) {
            List<EventListener> listeners = LISTENERS.get(eventId);
            // putIfAbsent covers two threads creating a list for the same id at once. The thread
            // that loses adopts the stored list, so no registration is lost.
            if (listeners == null) {
                listeners = new CopyOnWriteArrayList<EventListener>();
                List<EventListener> oldListeners = LISTENERS.putIfAbsent(eventId, listeners);
                if (null != oldListeners) {
                    LOGGER.warn("event listener list already existed.");
                    listeners = oldListeners;
                }
            }
            listeners.add(listener);
        }

    }

    /**
     * 注册restful服务
     */
    public static void registerEventServcie(String context) {
        EventService service = new EventService();
        LOGGER.error("register roa service, context: {}", context, service);

        Map<String, RestRegisterItem> items = new HashMap<String, RestRegisterItem>();
        try {
            RestRegisterItem item = new RestRegisterItem(service);
            // Keys are plain concatenations; "/ctx" and the service path "/events" give
            // "/ctx/events".
            for (String itemPath : item.getPaths()) {
                items.put(context + itemPath, item);
            }
        }
        catch (ROAException e) {
            LOGGER.error("ROAException ", e);
            return;
        }

        ResourcePoolFactory.getRestServicePool(DEFAULT_INSTNAME).addResources(items);
    }
}
