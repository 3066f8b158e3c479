package com.huawei.bsp.redis;

import redis.clients.jedis.commands.JedisCommands;

/**
 * Redis命令接口
 */
public interface JedisCommandsEx extends JedisCommands {
}
