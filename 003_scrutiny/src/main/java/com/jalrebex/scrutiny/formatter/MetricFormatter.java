package com.jalrebex.scrutiny.formatter;

import com.jalrebex.scrutiny.metrics.Metric;

/**
 * Class MetricFormatter is an interface for all metric formatters.
 */

public interface MetricFormatter {

    /**
     * Format metric for storage.
     *
     * @param metric the metric in memory.
     * @return an encoded metric for storage.
     */
    public String format(Metric metric);

}
