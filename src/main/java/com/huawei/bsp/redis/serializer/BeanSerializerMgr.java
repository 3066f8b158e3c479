/*
 * Keeps a process-wide registry of serializers by name and by package name, with a JSON serializer
 * preinstalled under "json". Looking up by class uses the @Serializer annotation value if present.
 * Otherwise it uses the serializer registered for the class's exact package, and falls back to
 * "json" when none matches.
 */
package com.huawei.bsp.redis.serializer;

import com.huawei.bsp.redis.Serializer;
import com.huawei.bsp.redis.serializer.impl.JsonSerializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BeanSerializerMgr {
    /**
     * ConcurrentHashMap lets registration and lookup run from different threads without extra
     * locking.
     */
    private static final Map<String, BeanSerializer> SERIALIZERS = new ConcurrentHashMap<>();
    /**
     * Keys are matched by exact package name only, so a serializer registered for a package does
     * not cover its subpackages.
     */
    private static final Map<String, BeanSerializer> PACK_SERIALIZERS = new ConcurrentHashMap<>();

    static {
        // Default used when a class has neither an annotation nor a package match.
        SERIALIZERS.put("json", new JsonSerializer());
    }

    private BeanSerializerMgr() {}

    /**
     * 获取已注册的序列化器
     * @param sName 序列化器的名称
     * @return 序列化器
     */
    public static BeanSerializer getBeanSerializer(String sName) {
        return SERIALIZERS.get(sName);
    }

    /**
     * 注册自定义的序列化器
     * @param sName 定义序列化器的名称
     * @param serializer 定义的序列化器
     */
    public static void registerSerializer(String sName, BeanSerializer serializer) {
        // ConcurrentHashMap rejects null keys, so null names are skipped; a null serializer still
        // throws NullPointerException.
        if (sName == null) {
            return;
        }
        SERIALIZERS.put(sName, serializer);
    }

    /**
     * 为某个包下定义的对象注册序列化器
     * @param pName 需要注册的包的名称，该包下的所有非指定@Serializer的对象都使用该序列化器进行转换
     * @param serializer 需要注册的序列化器
     */
    public static void registerPackSerializer(String pName, BeanSerializer serializer) {
        if (pName == null) {
            return;
        }
        PACK_SERIALIZERS.put(pName, serializer);
    }

    /**
     * 根据对象的类型获取其关联的序列化器
     * @param clazz 待序列化的对象的类型
     * @return 序列化器
     */
    public static BeanSerializer getBeanSerializer(Class<?> clazz) {
        Serializer serialAnn = clazz.getAnnotation(Serializer.class);
        // 未指定@Serializer时，按包查找统一的序列化器
        if (null == serialAnn && !PACK_SERIALIZERS.isEmpty()) {
            return getBeanSerializerFromPack(clazz);
        }
        // An annotation value that was never registered returns null here.
        String type = serialAnn == null ? "json" : serialAnn.value();
        return SERIALIZERS.get(type);
    }

    /**
     * 从指定的包下获取对应的序列化器
     * @param clazz 待序列化的对象的类型
     * @return 序列化器
     */
    private static BeanSerializer getBeanSerializerFromPack(Class<?> clazz) {
        BeanSerializer res = SERIALIZERS.get("json");
        Package pack = clazz.getPackage();
        String type = pack == null ? null : pack.getName();
        if (type != null && PACK_SERIALIZERS.containsKey(type)) {
            res = PACK_SERIALIZERS.get(type);
        }
        return res;
    }
}
