/*
 * Checks that AggregatingMethodMonitor, added to a Spring AspectJ proxy of Service, times only
 * @Monitor methods into the given SeriesManager. One success and one throw of work give two
 * method.monitor series, each with execution-count 1. They differ by result OK or THROW, and the
 * throwing one also carries the exception's simple class name. unmonitored adds no series.
 */
package com.jalrebex.scrutiny.aspects;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrebex.scrutiny.aspects.annotations.Monitor;
import com.jalrebex.scrutiny.metrics.Metric;
import com.jalrebex.scrutiny.providers.metric.SeriesManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

class AggregatingMethodMonitorTest {

    public static class Service {
        @Monitor
        public String work(boolean fail) {
            if (fail) {
                throw new IllegalStateException("failed");
            }
            return "done";
        }

        public String unmonitored() {
            return "plain";
        }
    }

    @Test
    void monitoredCallsAreTimedWithClassMethodAndResultTags() {
        SeriesManager seriesManager = new SeriesManager();
        AspectJProxyFactory factory = new AspectJProxyFactory(new Service());
        // The given prefix is cut from the class tag, leaving
        // AggregatingMethodMonitorTest$Service.
        factory.addAspect(new AggregatingMethodMonitor(seriesManager, "com.jalrebex.scrutiny.aspects."));
        Service service = factory.getProxy();

        assertThat(service.work(false)).isEqualTo("done");
        // The aspect passes the method's exception on unchanged to the caller.
        assertThatThrownBy(() -> service.work(true)).isInstanceOf(IllegalStateException.class).hasMessage("failed");
        assertThat(service.unmonitored()).isEqualTo("plain");

        List<Metric> metrics = seriesManager.provideMetrics();
        assertThat(metrics).hasSize(2).allSatisfy(metric -> {
            assertThat(metric.getMeasurementName()).isEqualTo("method.monitor");
            assertThat(metric.getFields()).containsEntry("execution-count", 1L);
        });
        assertThat(metrics).extracting(Metric::getTags).containsExactlyInAnyOrder(
                Map.of("class", "AggregatingMethodMonitorTest$Service", "method", "work", "result", "OK"),
                Map.of("class", "AggregatingMethodMonitorTest$Service", "method", "work", "result", "THROW",
                        "throwable", "IllegalStateException"));
    }
}
