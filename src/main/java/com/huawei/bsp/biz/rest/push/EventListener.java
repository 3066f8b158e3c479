package com.huawei.bsp.biz.rest.push;

/**
 * 事件监听器接口
 */
public interface EventListener {

    /**
     * @param event 接收到的事件
     */
    void onEvent(Event event);
}
