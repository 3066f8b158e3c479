/*
 * Publishes events to remote services asynchronously. publishEvent puts an event on a bounded
 * in-memory queue. A single background thread, started when the class loads, takes each event,
 * builds one "/rest<target>/events" URL per target and sends the event as JSON with an async PUT.
 * Headers carry the JSON content type, token data set by TokenHelp, and a service-identity token
 * when that feature is switched on in the environment. Outcomes are only logged, and nothing is
 * retried.
 */
package com.huawei.bsp.biz.rest.push;

import com.huawei.bsp.biz.rest.RestfulProxy;
import com.huawei.bsp.biz.rest.TokenHelp;
import com.huawei.bsp.biz.rest.jwt.SIAInterfaceImpl;
import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.roa.util.restclient.RestfulAsyncCallback;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件发布管理器
 */
public class EventPublishManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventPublishManager.class);

    private static final int MAX_SIZE = 2000;

    /**
     * Holds up to 2000 events. add on a full queue throws IllegalStateException to the publisher
     * instead of blocking.
     */
    private static final BlockingQueue<Event> PUBLISH_EVENTS = new LinkedBlockingQueue<Event>(MAX_SIZE);

    private static final String SIA_TOKEN = "x-access-token";

    /**
     * Both flags are read from environment variables once, at class load. "true" in any letter
     * case enables a flag; any other value, or none, means false.
     */
    private static final boolean IS_ENABLE_SERVICE_IDENTITY =
            Boolean.parseBoolean(SystemUtil.getenv("enableServiceIdentity"));

    private static final boolean IS_ENABLE_SERVICE_IDENTITY_CLIENT =
            Boolean.parseBoolean(SystemUtil.getenv("enableServiceIdentityClient"));

    /**
     * With one thread, events go out in queue order. Its worker loop never returns, so it occupies
     * that thread for the life of the executor.
     */
    private static ExecutorService eventDispatcher = Executors.newSingleThreadExecutor();

    static {
        eventDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // An interrupt does not end the loop: InterruptedException is logged and the next
                // take is attempted.
                while (true) {
                    try {
                        Event event = PUBLISH_EVENTS.take();
                        // take never returns null, so this check in effect drops events that have
                        // no targets.
                        if (event==null || event.getTargets()==null) {
                            LOGGER.error("event is null or no target");
                            continue;
                        }

                        String[] paths = getPaths(event.getTargets());

                        RestfulParametes params = new RestfulParametes();
                        // The service-identity token is fetched anew for each event.
                        if (isEnableSIAAuthClient()) {
                            String siaToken = SIAInterfaceImpl.getSIAToken("ServiceIdentityAccessService");
                            params.putHttpContextHeader(SIA_TOKEN, siaToken);
                        }
                        params.putHttpContextHeader("Content-Type", "application/json");
                        params.setRawData(JsonUtil.marshal(event));
                        TokenHelp.setTokenInfo(params);
                        for (String path: paths) {
                            // The same params object, with the same body and headers, is shared by
                            // the PUT to every target of this event.
                            RestfulProxy.getRestful().asyncPut(path, params, new RestfulAsyncCallback() {
                                @Override
                                public void handleExcepion(Throwable ex) {
                                    LOGGER.error("publish event {} fail", event, ex);
                                }

                                // CHECKSTYLE:OFF
                                @Override
                                public void callback(RestfulResponse response) {
                                    LOGGER.info("publish event {} success", event);
                                }
                                // CHECKSTYLE:ON
                            });
                        }
                    } catch (InterruptedException e) {
                        LOGGER.error("take publish event interruped");
                    } catch (Exception e) {
                        LOGGER.error("publish event fail", e);
                    }
                }
            }
        });
    }

    /**
     * 发布事件
     */
    public static void publishEvent(Event event) {
        // Returns right after queuing. Sending happens later on the dispatcher thread, so the
        // caller learns nothing of delivery failures.
        PUBLISH_EVENTS.add(event);
    }

    /**
     * Both "/app" and "/app/" become "/rest/app/events". The slash is added only when the target
     * does not already end with one.
     */
    private static String[] getPaths(String[] contexts) {
        String[] paths = new String[contexts.length];

        for (int i = 0; i < contexts.length; i++) {
            StringBuffer pushUrl = new StringBuffer("/rest");
            pushUrl.append(contexts[i]);
            if (!contexts[i].endsWith("/")) {
                pushUrl.append("/");
            }
            pushUrl.append("events");
            paths[i] = pushUrl.toString();
        }
        return paths;
    }

    public static boolean isEnableSIAAuthClient() {
        // When the client flag is true it decides; otherwise the general enableServiceIdentity
        // flag decides. Either flag being true therefore turns the token on.
        return IS_ENABLE_SERVICE_IDENTITY_CLIENT ? IS_ENABLE_SERVICE_IDENTITY_CLIENT
                : IS_ENABLE_SERVICE_IDENTITY;
    }
}
