package com.huawei.bsp.redis.serializer.pack;

/**
 * A class of a package with its own serializer.
 */
public class Packed {
}
