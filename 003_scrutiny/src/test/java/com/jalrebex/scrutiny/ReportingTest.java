/*
 * Tests the reporting path. KafkaMetricReporter sends line-protocol text to an embedded Kafka
 * broker, and MultiReporter fans metrics out to several reporters. ScheduledMetricsDispatcher
 * polls its providers on a period or on demand. CollectingReporter keeps what reaches it in a
 * CopyOnWriteArrayList, because the dispatcher calls it from its own thread while the test thread
 * reads the list.
 */
package com.jalrebex.scrutiny;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrebex.scrutiny.collectors.ScheduledMetricsDispatcher;
import com.jalrebex.scrutiny.formatter.InfluxLineProtocol;
import com.jalrebex.scrutiny.metrics.Metric;
import com.jalrebex.scrutiny.providers.metric.MetricProvider;
import com.jalrebex.scrutiny.reporting.KafkaMetricReporter;
import com.jalrebex.scrutiny.reporting.MetricReporter;
import com.jalrebex.scrutiny.reporting.MultiReporter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

class ReportingTest {

    /** Collects what it is sent. */
    static class CollectingReporter implements MetricReporter {
        final List<Metric> metrics = new CopyOnWriteArrayList<>();

        @Override
        public void report(Metric metric) {
            metrics.add(metric);
        }

        @Override
        public void report(List<Metric> metricsList) {
            // The list form goes through the single form, so a reported list arrives as separate
            // entries in order.
            metricsList.forEach(this::report);
        }
    }

    @Test
    void kafkaReporterSendsLineProtocolWithReporterTagsThatNeverOverrideTheMetricsOwn() {
        // The broker has one node with controlled shutdown and one partition, and creates the
        // topic "metrics". afterPropertiesSet starts it, and destroy in finally stops it even when
        // an assertion fails.
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, true, 1, "metrics");
        broker.afterPropertiesSet();
        try {
            Properties producerProperties = new Properties();
            producerProperties.put("bootstrap.servers", broker.getBrokersAsString());
            KafkaProducer<String, String> producer = new KafkaProducer<>(producerProperties, new StringSerializer(), new StringSerializer());
            KafkaMetricReporter reporter = new KafkaMetricReporter(new InfluxLineProtocol(), producer, "metrics",
                    Map.of("region", "reporter", "cluster", "c1"));
            Metric metric = new Metric("requests").tag("region", "own").field("count", 2);

            reporter.report(metric);
            // Flushing the reporter and closing the producer push the record out before the
            // consumer starts looking for it.
            reporter.flush();
            producer.close();

            assertThat(metric.getTags()).doesNotContainKey("cluster");
            Properties consumerProperties = new Properties();
            consumerProperties.put("bootstrap.servers", broker.getBrokersAsString());
            consumerProperties.put("group.id", "test");
            // earliest makes a new group with no committed offset read the record that was sent
            // before it subscribed.
            consumerProperties.put("auto.offset.reset", "earliest");
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProperties, new StringDeserializer(), new StringDeserializer())) {
                consumer.subscribe(Collections.singletonList("metrics"));
                List<String> values = new ArrayList<>();
                // Polls at most 20 times for 500 ms each, about ten seconds, and stops as soon as
                // a record has arrived.
                for (int i = 0; i < 20 && values.isEmpty(); i++) {
                    consumer.poll(Duration.ofMillis(500)).forEach((ConsumerRecord<String, String> r) -> values.add(r.value()));
                }
                assertThat(values).hasSize(1);
                // The tags come out sorted (cluster before region), and the count is written as an
                // integer field. A numeric timestamp ends the line even though the metric set
                // none.
                assertThat(values.get(0)).matches("requests,cluster=c1,region=own count=2i \\d+");
            }
        } finally {
            broker.destroy();
        }
    }

    @Test
    void multiReporterSendsEachReporterItsOwnCopyOnce() {
        MultiReporter multiReporter = new MultiReporter();
        CollectingReporter first = new CollectingReporter();
        CollectingReporter second = new CollectingReporter();
        // first is added twice, once in the list and once alone, yet it receives the metric only
        // once.
        multiReporter.addMetricReporters(List.of(first, second));
        multiReporter.addMetricReporter(first);
        Metric metric = new Metric("m").field("v", 1);

        multiReporter.report(List.of(metric));

        assertThat(first.metrics).hasSize(1);
        assertThat(second.metrics).hasSize(1);
        // Each reporter gets its own copy with equal fields, never the caller's object, and never
        // the copy another reporter received.
        assertThat(first.metrics.get(0)).isNotSameAs(metric).isNotSameAs(second.metrics.get(0));
        assertThat(first.metrics.get(0).getFields()).isEqualTo(metric.getFields());
        // After second is removed it receives nothing more, while first also gets the
        // single-metric form.
        multiReporter.removeMetricReporter(second);
        multiReporter.report(metric);
        assertThat(second.metrics).hasSize(1);
        assertThat(first.metrics).hasSize(2);
    }

    @Test
    void dispatcherReportsEveryProviderOnItsScheduleAndGoesOnPastAFailingOne() throws InterruptedException {
        CollectingReporter reporter = new CollectingReporter();
        CountDownLatch passes = new CountDownLatch(2);
        // Throws on every pass, so the counting provider registered after it only runs if the
        // dispatcher goes on past a failure.
        MetricProvider failing = () -> {
            throw new IllegalStateException("provider failed");
        };
        // Records the thread of each pass so that, after stop, every one can be checked for daemon
        // status.
        List<Thread> dispatchThreads = new CopyOnWriteArrayList<>();
        MetricProvider counting = () -> {
            dispatchThreads.add(Thread.currentThread());
            passes.countDown();
            return List.of(new Metric("pass").field("v", 1));
        };
        // The second argument is the reporting period; the latch below needs two passes of the
        // counting provider within five seconds.
        ScheduledMetricsDispatcher dispatcher = new ScheduledMetricsDispatcher(reporter, 20);
        dispatcher.addMetricsProvider(failing);
        dispatcher.addMetricsProvider(counting);
        dispatcher.start();
        try {
            // Two countdowns prove the counting provider ran on at least two passes, each after
            // the failing provider.
            assertThat(passes.await(5, TimeUnit.SECONDS)).isTrue();
        } finally {
            dispatcher.stop();
        }
        // The schedule's thread does not keep the application running.
        assertThat(dispatchThreads).allMatch(Thread::isDaemon);

        CollectingReporter once = new CollectingReporter();
        // The dispatcher is never started and has a long period, so only reportNow reports here.
        ScheduledMetricsDispatcher unscheduled = new ScheduledMetricsDispatcher(once, 60_000);
        unscheduled.addMetricsProvider(failing);
        unscheduled.addMetricsProvider(counting);
        // counting is added twice but reportNow yields one metric, so adding the same provider
        // again registers it once.
        unscheduled.addMetricsProvider(counting);
        unscheduled.reportNow();
        assertThat(once.metrics).hasSize(1);
        // Removing counting leaves only the failing provider, so the second reportNow adds nothing
        // to the list.
        unscheduled.removeMetricsProvider(counting);
        unscheduled.reportNow();
        assertThat(once.metrics).hasSize(1);
    }
}
