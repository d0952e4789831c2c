package com.jalrebex.scrutiny.providers.metric.jvm;

import com.jalrebex.scrutiny.metrics.Metric;
import com.jalrebex.scrutiny.providers.metric.MetricProvider;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Garbage Collection (GC) metrics are reported from this class.
 * </p>
 */
public class GCMonitor implements MetricProvider {

    /**
     * Deltas are measured against the state stored here by the previous call on this same
     * instance, keyed by collector name.
     */
    private final Map<String, GCState> lastGCState = new HashMap<>();

    private static class GCState {
        public final long count;
        public final long time;

        private GCState(long count, long time) {
            this.count = count;
            this.time = time;
        }
    }

    @Override
    public List<Metric> provideMetrics() {
        // One timestamp is shared by every collector's metric from this call.
        final Long timestamp = Metric.getReservedTimestamp();
        final List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        final List<Metric> outputMetrics = new ArrayList<>();

        // Loop through all of the GC Mbeans to report metrics.
        for (GarbageCollectorMXBean garbageCollectorMXBean : garbageCollectorMXBeans) {
            final String gcName = garbageCollectorMXBean.getName();
            final GCState currentGC = new GCState(garbageCollectorMXBean.getCollectionCount(), garbageCollectorMXBean.getCollectionTime());
            // put returns the previous state. That is null on the first cycle for a collector, so
            // its deltas report 0.
            final GCState lastGC = lastGCState.put(gcName, currentGC);

            final Metric garbageCollectorMetric = new Metric("jvm.gc").timestamp(timestamp);

            // Tag the metric with the GC name and report the total number of times garbage has been collected
            // and the total time spent since JVM start.
            garbageCollectorMetric.tag("name", gcName);
            garbageCollectorMetric.field("collection.count.total",  currentGC.count);
            garbageCollectorMetric.field("collection.millis.total", currentGC.time);

            // Report the number of times garbage has been collected between the last reporting cycle.
            final long countDelta = Math.max(0l, (lastGC != null) && (currentGC.count != lastGC.count) ? (currentGC.count - lastGC.count) : 0l);
            garbageCollectorMetric.field("collection.count.delta",  countDelta);

            // Report the amount of time, in millis, that the JVM has spent during GC between the last reporting cycle.
            final long timeDelta = Math.max(0l, (lastGC != null) && (currentGC.time != lastGC.time) ? (currentGC.time - lastGC.time) : 0l);
            garbageCollectorMetric.field("collection.millis.delta", timeDelta);

            outputMetrics.add(garbageCollectorMetric);
        }

        return outputMetrics;
    }
}
