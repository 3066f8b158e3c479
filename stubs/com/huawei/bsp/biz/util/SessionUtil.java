// Stand-in for the platform's session service (SessionUtil): sessions kept in memory; setSessionAttr is the login side.
package com.huawei.bsp.biz.util;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionUtil {

    private static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

    private SessionUtil() {
    }

    /**
     * @return the values of the names, in order, null for a missing one
     * @throws ServiceException when the session is unknown
     */
    public static List<String> getSessionAttr(String sessionId, String[] names) throws ServiceException {
        Map<String, String> attrs = SESSIONS.get(sessionId);
        if (attrs == null) {
            throw new ServiceException("session_not_found", 401);
        }
        List<String> values = new ArrayList<>();
        for (String name : names) {
            values.add(attrs.get(name));
        }
        return values;
    }

    public static void setSessionAttr(String sessionId, String name, String value) {
        SESSIONS.computeIfAbsent(sessionId, id -> new ConcurrentHashMap<>()).put(name, value);
    }
}
