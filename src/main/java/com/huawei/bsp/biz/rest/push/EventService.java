/*
 * A REST endpoint that accepts a PUT of a JSON event and hands it to EventReceiveManager's queue.
 * The listeners run later on that manager's dispatcher thread, so this call returns before any of
 * them has run.
 */
package com.huawei.bsp.biz.rest.push;

import com.huawei.bsp.roa.annotation.Consumes;
import com.huawei.bsp.roa.annotation.PUT;
import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.annotation.Target;
import com.huawei.bsp.roa.common.HttpContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实现事件发布
 */
@Path("/events")
@Target("commonbiz")
@Consumes("application/json")
public class EventService {

    // CHECKSTYLE:OFF
    private static final Logger LOGGER = LoggerFactory.getLogger(EventService.class);
    // CHECKSTYLE:ON

    /**
     * 接收推送的事件并交给接收管理器分发
     * @param context 请求上下文
     * @param event 事件
     */
    @PUT
    public void publishEvents(HttpContext context, Event event) {
        // A missing body is logged and ignored, and the request still completes normally.
        if (event == null) {
            LOGGER.error("event is empty");
            return;
        }

        EventReceiveManager.receiveEvent(event);
    }
}
