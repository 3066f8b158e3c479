// Stand-in for the platform's tracing module (Woodpecker): hands out the tracker of the current trace.
package com.huawei.talc.woodpecker.talc;

public class WoodpeckerTrackerManager {

    public WoodpeckerTracker getClientTracker() {
        return WoodpeckerTrackerFactory.getCurrentTracker();
    }
}
