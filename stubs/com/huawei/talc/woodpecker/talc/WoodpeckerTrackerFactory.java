// Stand-in for the platform's tracing module (Woodpecker): the current thread's trace and the tracing settings.
package com.huawei.talc.woodpecker.talc;

import com.huawei.bsp.deploy.util.SystemUtil;

public final class WoodpeckerTrackerFactory {

    private static final ThreadLocal<WoodpeckerTracker> CURRENT = new ThreadLocal<>();

    private static final WoodpeckerTrackerManager MANAGER = new WoodpeckerTrackerManager();

    private WoodpeckerTrackerFactory() {
    }

    public static WoodpeckerTrackerManager getTrackerManager() {
        return MANAGER;
    }

    public static WoodpeckerTracker getCurrentTracker() {
        return CURRENT.get();
    }

    /**
     * Starts a trace on the current thread, as the platform does when a traced request comes in.
     */
    public static WoodpeckerTracker startTrace() {
        WoodpeckerTracker tracker = new WoodpeckerTracker();
        CURRENT.set(tracker);
        return tracker;
    }

    public static void endTrace() {
        CURRENT.remove();
    }

    /**
     * @return the setting woodpecker.tracker.enable, on by default
     */
    public static boolean enableTracker() {
        return !"false".equalsIgnoreCase(SystemUtil.getProperty("woodpecker.tracker.enable"));
    }

    /**
     * @return the setting woodpecker.dbtracker.enable, on by default
     */
    public static boolean enableDBTracker() {
        return !"false".equalsIgnoreCase(SystemUtil.getProperty("woodpecker.dbtracker.enable"));
    }
}
