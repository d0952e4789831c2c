/*
 * Sends metrics to one Kafka topic as formatted strings: each metric is copied, given the reporter
 * tags, stamped if its timestamp is zero, formatted, and sent as a record with no key. A list is
 * reported one metric at a time, and flush waits on the producer's buffered sends.
 */
package com.jalrebex.scrutiny.reporting;

import com.jalrebex.scrutiny.formatter.MetricFormatter;
import com.jalrebex.scrutiny.metrics.Metric;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaMetricReporter extends AbstractMetricReporter {
  private static final Logger LOG = LoggerFactory.getLogger(KafkaMetricReporter.class);

  private final KafkaProducer<String, String> kafkaProducer;
  private final String topic;

  public KafkaMetricReporter(MetricFormatter metricFormatter, KafkaProducer<String, String> kafkaProducer, String topic) {
    this(metricFormatter, kafkaProducer, topic, null);
  }

  public KafkaMetricReporter(MetricFormatter metricFormatter, KafkaProducer<String, String> kafkaProducer,
                             String topic, Map<String, String> reporterTags) {
    super(metricFormatter, reporterTags);

    assert kafkaProducer != null;
    this.kafkaProducer = kafkaProducer;

    assert topic != null && !topic.isEmpty();
    this.topic = topic;
  }

  @Override
  public void report(Metric metric) {
    if (metric == null) return;
    // Tags go on a new Metric built from the argument, leaving the caller's object out of
    // appendTags.
    Metric clonedAndTaggedMetric = appendTags(new Metric(metric));
    // Zero counts as an unset timestamp; timestamp() is called on the copy before formatting.
    if (clonedAndTaggedMetric.getTimestamp() == 0L) clonedAndTaggedMetric.timestamp();
    String formattedMetric = metricFormatter.format(clonedAndTaggedMetric);
    ProducerRecord<String, String> producerRecord = new ProducerRecord<>(topic, formattedMetric);
    // send is asynchronous and its returned future is not kept, so delivery errors do not surface
    // here.
    kafkaProducer.send(producerRecord);
  }

  @Override
  public void report(List<Metric> metricsList) {
    if (metricsList == null) return;
    for (Metric metric : metricsList) {
      report(metric);
    }
  }

  public void flush() {
    try {
      kafkaProducer.flush();
    } catch (Exception ex) {
      LOG.error("An exception occur while flushing the producer: [{}]: {}",
          ex.getClass(), ex.getMessage());
    }
  }
}
