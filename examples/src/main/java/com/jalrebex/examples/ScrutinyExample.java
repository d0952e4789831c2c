/*
 * Runs Scrutiny by hand once. Greeter is proxied so that its @Monitor method is timed into
 * Scrutiny's shared SeriesManager, once succeeding and once throwing. A region-tagged counter then
 * takes 3 and 5, and a timer wraps a 20 ms sleep. All series are read once, printed as
 * line-protocol lines, and the same list is handed to Scrutiny's reporter.
 */
package com.jalrebex.examples;

import com.jalrebex.scrutiny.aspects.AggregatingMethodMonitor;
import com.jalrebex.scrutiny.aspects.annotations.Monitor;
import com.jalrebex.scrutiny.config.Scrutiny;
import com.jalrebex.scrutiny.formatter.InfluxLineProtocol;
import com.jalrebex.scrutiny.metrics.Metric;
import com.jalrebex.scrutiny.providers.field.Counter;
import com.jalrebex.scrutiny.providers.field.Timer;
import com.jalrebex.scrutiny.providers.metric.SeriesManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * Scrutiny with @Monitor: a monitored method, a counter and a timer, printed in Influx line
 * protocol. With scrutiny.kafka.broker.list and scrutiny.topic set, the same metrics go to Kafka.
 */
public class ScrutinyExample {

    public static class Greeter {
        @Monitor
        public String greet(String name) {
            if (name.isEmpty()) {
                throw new IllegalArgumentException("no name");
            }
            return "Hello, " + name;
        }
    }

    public static void main(String[] args) throws Exception {
        SeriesManager seriesManager = Scrutiny.seriesManager();
        AspectJProxyFactory factory = new AspectJProxyFactory(new Greeter());
        // The prefix is cut from the class tag, so the monitored calls are tagged
        // ScrutinyExample$Greeter.
        factory.addAspect(new AggregatingMethodMonitor(seriesManager, "com.jalrebex.examples."));
        Greeter greeter = factory.getProxy();

        System.out.println(greeter.greet("scrutiny"));
        try {
            greeter.greet("");
        } catch (IllegalArgumentException expected) {
            System.out.println("monitored call threw: " + expected.getMessage());
        }
        Counter orders = seriesManager.get(Counter.class, "example.orders", Map.of("region", "north"));
        orders.update(3);
        orders.update(5);
        Timer timer = seriesManager.get(Timer.class, "example.work");
        timer.track(() -> {
            TimeUnit.MILLISECONDS.sleep(20);
            return null;
        });

        // A single read serves both printing and reporting, since SeriesManager's default counters
        // reset on read and a second read would show an emptied window.
        List<Metric> metrics = seriesManager.provideMetrics();
        InfluxLineProtocol lineProtocol = new InfluxLineProtocol();
        metrics.forEach(metric -> System.out.println(lineProtocol.format(metric)));
        // Reported to Kafka when configured; otherwise the reporter discards them.
        Scrutiny.metricReporter().report(metrics);
        // System.exit ends the JVM at once, even while threads started by the libraries above are
        // still running.
        System.exit(0);
    }
}
