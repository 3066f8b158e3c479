// Stand-in for the platform's tracing module (Woodpecker): one trace; logs each finished span and keeps it.
package com.huawei.talc.woodpecker.talc;

import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WoodpeckerTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger(WoodpeckerTracker.class);

    private final Deque<TrackerBeginInput> open = new ArrayDeque<>();

    private final List<Span> spans = new CopyOnWriteArrayList<>();

    public synchronized void begin(TrackerBeginInput input) {
        open.push(input);
    }

    public synchronized void end(TrackerEndInput input) {
        Span span = new Span(open.pop(), input);
        spans.add(span);
        LOGGER.info("span finished: {}", span);
    }

    /**
     * @return the finished spans of this trace, in order
     */
    public List<Span> getSpans() {
        return spans;
    }

    /**
     * A finished span.
     */
    public record Span(TrackerBeginInput begin, TrackerEndInput end) {
    }
}
