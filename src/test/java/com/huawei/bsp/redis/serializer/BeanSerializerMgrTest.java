/*
 * Checks how BeanSerializerMgr picks a serializer for a class: a @Serializer name wins first, then
 * a serializer registered for the class's package, else the one named "json". It also checks how
 * JsonSerializer handles raw strings, lenient JSON and malformed text. Registrations are static,
 * so they stay in place after the test that makes them.
 */
package com.huawei.bsp.redis.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.bsp.redis.Serializer;
import com.huawei.bsp.redis.serializer.impl.JsonSerializer;
import com.huawei.bsp.redis.serializer.pack.Packed;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * BeanSerializerMgr's choice of serializer, and JsonSerializer.
 */
class BeanSerializerMgrTest {

    /**
     * Names the serializer that the test registers under "custom".
     */
    @Serializer("custom")
    static class Annotated {
    }

    /**
     * Has no annotation and lives in no registered package, so it falls back to the "json"
     * serializer.
     */
    static class Plain {
        public String name;
    }

    @Test
    void picksSerializerByAnnotationThenPackage() {
        // Two separate instances, so assertSame can tell the annotation path from the package
        // path.
        BeanSerializer custom = new JsonSerializer();
        BeanSerializer pack = new JsonSerializer();
        BeanSerializerMgr.registerSerializer("custom", custom);
        BeanSerializerMgr.registerPackSerializer(Packed.class.getPackageName(), pack);
        assertSame(custom, BeanSerializerMgr.getBeanSerializer(Annotated.class));
        assertSame(pack, BeanSerializerMgr.getBeanSerializer(Packed.class));
        assertSame(BeanSerializerMgr.getBeanSerializer("json"), BeanSerializerMgr.getBeanSerializer(Plain.class));
    }

    @Test
    void jsonSerializerIsLenientAndReportsBadText() {
        BeanSerializer json = new JsonSerializer();
        // A String is returned as it is, without JSON quotes.
        assertEquals("as is", json.stringLize("as is"));
        // Reading into String gives the text back unparsed, even when it is not valid JSON.
        assertEquals("{x", json.fromString("{x", String.class));
        // Single quotes are accepted and the unknown field is ignored.
        assertEquals("a", json.fromString("{'name':'a','unknown':1}", Plain.class).name);
        assertEquals(Map.of("k", 1), json.fromString(json.stringLize(Map.of("k", 1)), Map.class));
        // Malformed text for a bean type fails with SerializeException.
        assertThrows(SerializeException.class, () -> json.fromString("{bad", Plain.class));
    }
}
