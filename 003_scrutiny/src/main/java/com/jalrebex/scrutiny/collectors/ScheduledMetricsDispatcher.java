/*
 * Pulls metrics from each registered provider and passes them to one MetricReporter, either on a
 * java.util.Timer at a fixed rate after start() or on the caller's thread through reportNow().
 * Adding, removing and reporting all lock the provider list, so a registration change waits until
 * a running report has finished. stop() cancels the timer and does not report.
 */
package com.jalrebex.scrutiny.collectors;

import com.jalrebex.scrutiny.providers.metric.MetricProvider;
import com.jalrebex.scrutiny.reporting.MetricReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledMetricsDispatcher extends TimerTask {
    private static final Logger LOG = LoggerFactory.getLogger(ScheduledMetricsDispatcher.class);

    private final MetricReporter metricReporter;
    private final long intervalMillis;
    private final Timer scheduledTimer;
    /**
     * Iterating a synchronized list still needs explicit locking, so every method here holds this
     * list's monitor.
     */
    private final List<MetricProvider> metricProviderList = Collections.synchronizedList(new ArrayList<>());

    public ScheduledMetricsDispatcher(MetricReporter metricReporter, long intervalMillis) {
        // A daemon timer, so the application can end while it is scheduled; its shutdown hooks
        // then run.
        this(metricReporter, intervalMillis, new Timer(true));
    }

    /**
     * Allows supplying the Timer object used to invoke the run() method at a fixed rate.
     */
    ScheduledMetricsDispatcher(MetricReporter metricReporter, long intervalMillis, Timer timer) {
        this.metricReporter = metricReporter;
        this.intervalMillis = intervalMillis;
        this.scheduledTimer = timer;
    }

    public void start() {
        // A delay of 0 makes the first report run at once; a Timer accepts a given task only once,
        // so start() can be called only once per instance.
        this.scheduledTimer.scheduleAtFixedRate(this, 0, this.intervalMillis);
    }

    public void stop() {
        if (this.scheduledTimer != null) {
            this.scheduledTimer.cancel();
        }
    }

    public void reportNow() {
        this.run();
    }

    public void addMetricsProvider(MetricProvider metricProvider) {
        synchronized (metricProviderList) {
            // Null providers and providers equal to one already registered are skipped, so each is
            // reported once per cycle.
            if (metricProvider != null && !metricProviderList.contains(metricProvider)) {
                metricProviderList.add(metricProvider);
            }
        }
    }

    public void removeMetricsProvider(MetricProvider metricProvider) {
        synchronized (metricProviderList) {
            metricProviderList.remove(metricProvider);
        }
    }

    @Override
    @Deprecated
    public void run() {
        synchronized (metricProviderList) {
            for (MetricProvider metricProvider: metricProviderList) {
                // Each provider is guarded on its own: a failure is logged and the others still
                // report, and no exception escapes to end the Timer's thread.
                try {
                    metricReporter.report(metricProvider.provideMetrics());
                } catch (Exception e) {
                    LOG.warn("Exception caught during scheduled metrics collection for provider: " + metricProvider.toString(), e);
                }
            }
        }
    }
}
