package com.jalrebex.scrutiny.providers.metric;

import com.jalrebex.scrutiny.metrics.Metric;

import java.util.List;

/**
 * <p>
 * This interface is the basis for all classes which provide {@link Metric} objects for reporting via a {@link MetricReporter}.
 * </p>
 * <p>
 * Developers who wish to register custom {@link MetricProvider} objects with the {@link ScheduledMetricsDispatcher}
 * should implement the {@link MetricProvider#provideMetrics()} method to provide all {@link Metric}
 * objects to be written to the database.
 * </p>
 */
public interface MetricProvider {

    /**
     * <p>
     * Metrics providers can provide a {@link List} of {@link Metric} objects to the {@link ScheduledMetricsDispatcher}
     * for writing out to the database.
     * </p>
     *
     * @return A {@link List} of {@link Metric} instances to be written to the database.
     */
    List<Metric> provideMetrics();
}
