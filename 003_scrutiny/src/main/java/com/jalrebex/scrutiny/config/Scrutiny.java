/*
 * Settings are read once during class initialisation, while the reporter, dispatcher, series
 * manager and Kafka producer are each built on first request and then reused. The first
 * seriesManager() call creates the dispatcher, which creates the reporter, which may create the
 * Kafka producer, so one call can build the whole chain. The synchronized accessors share the
 * class lock, so each object is created once even under concurrent first calls. The shutdown hook
 * registered with the producer stops the dispatcher, does a final report, then flushes and closes
 * Kafka.
 */
package com.jalrebex.scrutiny.config;

import com.jalrebex.scrutiny.collectors.ScheduledMetricsDispatcher;
import com.jalrebex.scrutiny.formatter.InfluxLineProtocol;
import com.jalrebex.scrutiny.metrics.Metric;
import com.jalrebex.scrutiny.providers.metric.SeriesManager;
import com.jalrebex.scrutiny.providers.metric.jvm.GCMonitor;
import com.jalrebex.scrutiny.providers.metric.jvm.MemoryMonitor;
import com.jalrebex.scrutiny.providers.metric.jvm.ProcessMonitor;
import com.jalrebex.scrutiny.reporting.KafkaMetricReporter;
import com.jalrebex.scrutiny.reporting.MetricReporter;
import com.jalrebex.scrutiny.utils.ConfigUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Scrutiny configuration from system properties and environment variables and
 * lazily creates the shared MetricReporter, SeriesManager, ScheduledMetricsDispatcher and Kafka producer.
 */
public abstract class Scrutiny {
    private static Logger LOG = LoggerFactory.getLogger(Scrutiny.class);

    /**
     * Default for the four deployment tag properties, so every reporter tag value is non-null even
     * when the property is unset.
     */
    public static final String UNDEFINED_PROPERTY = "UNDEFINED";
    public static final Long DEFAULT_REPORTING_INTERVAL_MILLIS = 5000L;

    /**
     * Static fields initialise in textual order, so this must be declared before the lookups that
     * use it.
     */
    private static final PropertyLookup propertyLookup = new PropertyLookup();

    /**
     * These lookups run once in class initialisation; later changes to system properties or the
     * environment are not seen.
     */
    private static final String uptakePurpose = propertyLookup.get("uptake.purpose", UNDEFINED_PROPERTY);
    private static final String uptakeCluster = propertyLookup.get("uptake.cluster", UNDEFINED_PROPERTY);
    private static final String uptakeIsland = propertyLookup.get("uptake.island", UNDEFINED_PROPERTY);
    private static final String marathonAppId = propertyLookup.get("marathon.app.id", UNDEFINED_PROPERTY);

    private static final Optional<String> scrutinyTopic = propertyLookup.getOptional("scrutiny.topic");
    private static final Optional<String> scrutinyBrokers = propertyLookup.getOptional("scrutiny.kafka.broker.list");
    private static final Map<String, String> globalTags = ConfigUtils.parseGlobalTags(propertyLookup.getOptional("scrutiny.global.tags"));

    private static KafkaProducer<String, String> kafkaProducer;
    private static MetricReporter metricReporter;
    private static SeriesManager seriesManager;
    private static ScheduledMetricsDispatcher scheduledMetricsDispatcher;

    /**
     * Read on each call rather than at class initialisation, but it is only called when the
     * dispatcher is first created.
     */
    private static Long scrutinyReportingIntervalMillis() {
        return propertyLookup.get("scrutiny.reporting.interval.millis", DEFAULT_REPORTING_INTERVAL_MILLIS);
    }

    /**
     * Returns the shared MetricReporter, creating it on first use.
     * Reports to Kafka with the global and deployment tags when brokers and topic are configured,
     * otherwise falls back to a reporter that discards all metrics.
     */
    public static synchronized MetricReporter metricReporter() {
        if (metricReporter == null) {
            // A missing or empty broker list or topic leads to the same result: a reporter that
            // discards everything, so the rest of the library still works without Kafka.
            if (!scrutinyBrokers.isPresent() || !scrutinyTopic.isPresent() || scrutinyBrokers.get().isEmpty() || scrutinyTopic.get().isEmpty()) {
                LOG.error("Scrutiny property scrutiny.kafka.broker.list [{}] and/or scrutiny.topic [{}] not available. Defaulting to null reporter. NO METRICS WILL BE REPORTED!",
                        scrutinyBrokers, scrutinyTopic);
                metricReporter = new MetricReporter() {
                    @Override
                    public void report(Metric metric) {
                    }

                    @Override
                    public void report(List<Metric> metrics) {
                    }
                };
            } else {
                Map<String, String> reporterTags = new HashMap<>();
                // Global tags go in first, so a global tag using one of the four deployment keys
                // is overwritten by the deployment value.
                reporterTags.putAll(globalTags);
                reporterTags.put("uptake.purpose", uptakePurpose);
                reporterTags.put("uptake.cluster", uptakeCluster);
                reporterTags.put("uptake.island", uptakeIsland);
                reporterTags.put("marathon.app.id", marathonAppId);

                metricReporter = new KafkaMetricReporter(
                        new InfluxLineProtocol(),
                        getKafkaProducer(scrutinyBrokers.get()),
                        scrutinyTopic.get(),
                        reporterTags
                );
            }
        }
        return metricReporter;
    }

    public static synchronized SeriesManager seriesManager() {
        if (seriesManager == null) {
            seriesManager = new SeriesManager();
            // Registering with the dispatcher is what gets this manager's metrics reported each
            // interval; the call also creates and starts the dispatcher if needed.
            scheduledMetricsDispatcher().addMetricsProvider(seriesManager);
        }
        return seriesManager;
    }

    /**
     * Returns the shared ScheduledMetricsDispatcher, creating it on first use with the default
     * JVM process, memory and GC monitors registered and scheduled reporting started.
     */
    public static synchronized ScheduledMetricsDispatcher scheduledMetricsDispatcher() {
        if (scheduledMetricsDispatcher == null) {
            // Register all of our default Metrics
            scheduledMetricsDispatcher = new ScheduledMetricsDispatcher(metricReporter(), scrutinyReportingIntervalMillis());
            scheduledMetricsDispatcher.addMetricsProvider(new ProcessMonitor());
            scheduledMetricsDispatcher.addMetricsProvider(new MemoryMonitor());
            scheduledMetricsDispatcher.addMetricsProvider(new GCMonitor());
            //Start/enable the scheduled metrics reporting:
            scheduledMetricsDispatcher.start();
        }
        return scheduledMetricsDispatcher;
    }

    /**
     * Returns the shared Kafka producer for the given brokers, creating it on first use
     * together with a shutdown hook that reports remaining metrics and closes the producer.
     */
    private static KafkaProducer<String, String> getKafkaProducer(String brokers) {
        // Not synchronized itself; it is reached only from metricReporter() under the class lock,
        // and only once because the reporter is cached, so the brokers argument matters on that
        // first call alone.
        if (kafkaProducer == null) {

            Properties kafkaProducerProperties = new Properties();

            kafkaProducerProperties.put("bootstrap.servers", brokers);
            kafkaProducerProperties.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            kafkaProducerProperties.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");

            kafkaProducer = new KafkaProducer<>(kafkaProducerProperties);

            // Registered only when a Kafka producer is built, so the no-op reporter gets no final
            // report. Cancelling the timer first stops further scheduled runs; reportNow() then
            // sends the last metrics, and flushing before close pushes those records out.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (scheduledMetricsDispatcher != null) {
                    LOG.info("Stopping ScheduledMetricsDispatcher and reporting any remaining metrics...");
                    scheduledMetricsDispatcher.stop();
                    scheduledMetricsDispatcher.reportNow();
                }
                if (kafkaProducer != null) {
                    LOG.info("Flushing and closing Kafka producer...");
                    kafkaProducer.flush();
                    kafkaProducer.close();
                }
            }));
        }
        return kafkaProducer;
    }

}
