/*
 * Checks the Scrutiny metrics core in three nested groups. The first covers settings: property
 * lookup and global-tag parsing. The second covers series: SeriesManager handing out providers per
 * series, and the window statistics of Counter and Timer. The third covers the Influx
 * line-protocol text made from a Metric. Every test builds its own objects except the first, which
 * reads the reporter Scrutiny shares.
 */
package com.jalrebex.scrutiny;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrebex.scrutiny.config.PropertyLookup;
import com.jalrebex.scrutiny.config.Scrutiny;
import com.jalrebex.scrutiny.formatter.InfluxLineProtocol;
import com.jalrebex.scrutiny.metrics.Metric;
import com.jalrebex.scrutiny.providers.field.Counter;
import com.jalrebex.scrutiny.providers.field.Timer;
import com.jalrebex.scrutiny.providers.metric.SeriesManager;
import com.jalrebex.scrutiny.reporting.KafkaMetricReporter;
import com.jalrebex.scrutiny.utils.ConfigUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class MetricsTest {

    @Nested
    class Settings {
        @Test
        void withoutKafkaSettingsScrutinyReportsNothingToKafka() {
            // Passes only while the JVM running the tests carries no Kafka settings for Scrutiny.
            assertThat(Scrutiny.metricReporter()).isNotInstanceOf(KafkaMetricReporter.class);
        }

        @Test
        void propertyLookupPrefersSystemPropertiesThenTheConvertedEnvironmentName() {
            // The map is the environment this lookup reads, keyed by the upper-case, underscore
            // form of each dotted name, e.g. scrutiny.test.name is found as SCRUTINY_TEST_NAME.
            PropertyLookup lookup = new PropertyLookup(Map.of("SCRUTINY_TEST_NAME", "from-env", "SCRUTINY_TEST_NUMBER", "x"));
            assertThat(lookup.get("scrutiny.test.name")).isEqualTo("from-env");
            // A system property of the same dotted name then wins over the environment entry.
            System.setProperty("scrutiny.test.name", "from-property");
            try {
                assertThat(lookup.get("scrutiny.test.name")).isEqualTo("from-property");
            } finally {
                // Cleared in finally so that a failed assertion does not leave the property set
                // for later tests in the same JVM.
                System.clearProperty("scrutiny.test.name");
            }
            assertThat(lookup.getOptional("scrutiny.test.missing")).isEmpty();
            assertThat(lookup.get("scrutiny.test.missing", "fallback")).isEqualTo("fallback");
            // SCRUTINY_TEST_NUMBER holds "x", which is not a number, and the typed lookup is
            // expected to return the default 7 rather than throw.
            assertThat(lookup.get("scrutiny.test.number", 7L)).isEqualTo(7L);
            // The one-argument get has no default, so a missing name throws IllegalStateException,
            // while getOptional gives empty.
            assertThatThrownBy(() -> lookup.get("scrutiny.test.missing")).isInstanceOf(IllegalStateException.class);
        }

        @Test
        void globalTagsSkipMalformedSegments() {
            // Tracing the input: a=1 and b=2 are kept. "broken" has no "=", "c=3=4" has two, "=5"
            // has an empty key and "d=" an empty value, so all four are dropped.
            assertThat(ConfigUtils.parseGlobalTags(Optional.of("a=1,broken,b=2,c=3=4,=5,d=")))
                    .isEqualTo(Map.of("a", "1", "b", "2"));
            // No tag setting at all gives an empty map, not an error.
            assertThat(ConfigUtils.parseGlobalTags(Optional.empty())).isEmpty();
        }
    }

    @Nested
    class Series {
        @Test
        void seriesManagerKeepsOneProviderPerSeriesAndReportsItsFields() {
            SeriesManager seriesManager = new SeriesManager();
            Counter counter = seriesManager.get(Counter.class, "requests", Map.of("host", "a", "dc", "b"));
            // The same tags given in another order name the same series, so the very same Counter
            // comes back.
            assertThat(seriesManager.get(Counter.class, "requests", Map.of("dc", "b", "host", "a"))).isSameAs(counter);
            // Adding a field name ("errors") makes a separate provider within the same measurement
            // and tags.
            assertThat(seriesManager.get(Counter.class, "requests", "errors", Map.of("dc", "b", "host", "a"))).isNotSameAs(counter);
            SeriesManager dotted = new SeriesManager();
            // A key and a value that would read alike once joined by a dot ({a.b=c} and {a=b.c})
            // still make two series.
            assertThat(dotted.get(Counter.class, "m", Map.of("a.b", "c"))).isNotSameAs(dotted.get(Counter.class, "m", Map.of("a", "b.c")));
            counter.update(3);
            seriesManager.get(Timer.class, "latency").update(2, TimeUnit.MILLISECONDS);

            List<Metric> metrics = seriesManager.provideMetrics();

            Metric requests = metrics.stream().filter(m -> m.getMeasurementName().equals("requests")).findFirst().get();
            assertThat(requests.getTags()).containsEntry("host", "a").containsEntry("dc", "b");
            // Each field key is the provider's field name joined to its statistic by a dash. The
            // field name is the class's simple name when none is given, else the given name. After
            // one update of 3 this reads Counter-count 1 and Counter-sum 3; errors was never
            // updated, so errors-count is 0.
            assertThat(requests.getFields()).containsEntry("Counter-count", 1L).containsEntry("Counter-sum", 3L)
                    .containsEntry("errors-count", 0L);
            Metric latency = metrics.stream().filter(m -> m.getMeasurementName().equals("latency")).findFirst().get();
            // Timer values come out in nanoseconds: the 2 ms update reads as Timer-sum 2,000,000.
            assertThat(latency.getFields()).containsEntry("Timer-sum", 2_000_000L);
            // The default counters reset on read: the next pass reports an empty window.
            assertThat(seriesManager.provideMetrics().get(0).getFields()).doesNotContainKey("Counter-sum");
        }

        @Test
        void counterComputesItsStatisticsOverTheWindow() {
            // Built with false, this Counter keeps its window across reads: a second getFields
            // still reports count 4, and only reset brings it back to 0.
            Counter counter = new Counter(false);
            // An empty window reports just count 0 and count.rate; sum, min, max, mean and median
            // appear only once a value has been recorded.
            assertThat(counter.getFields()).containsOnlyKeys("count", "count.rate").containsEntry("count", 0L);
            counter.update(9);
            counter.update(2);
            counter.update(4);
            counter.update(5);

            Map<String, Object> fields = counter.getFields();

            // For 9, 2, 4, 5 the statistics are: count 4, sum 20, min 2, max 9 and mean 20 / 4 =
            // 5.0. The median is the average of the middle pair of the sorted 2, 4, 5, 9, which is
            // (4 + 5) / 2 = 4.5.
            assertThat(fields).containsEntry("count", 4L).containsEntry("sum", 20L).containsEntry("min", 2L)
                    .containsEntry("max", 9L).containsEntry("mean", 5.0).containsEntry("median", 4.5);
            assertThat(counter.getFields()).containsEntry("count", 4L);
            counter.reset();
            assertThat(counter.getFields()).containsEntry("count", 0L);
        }

        @Test
        void timerRecordsElapsedTimeAndDropsNegativeDurations() throws Exception {
            Timer timer = new Timer(false);
            // The -1 is dropped, so count 3 is the 3 ms update plus the two tracked calls, the
            // failing one included. Stop with no running timer and start followed by cancel add
            // nothing, and max stays at 3 ms = 3,000,000 ns.
            timer.update(-1);
            timer.update(3, TimeUnit.MILLISECONDS);
            assertThat(timer.track(() -> "done")).isEqualTo("done");
            // track rethrows the callable's own exception, with its message unchanged.
            assertThatThrownBy(() -> timer.track(() -> {
                throw new IllegalStateException("failed");
            })).hasMessage("failed");
            timer.stop(); // no running timer: logged, nothing recorded
            timer.start();
            timer.cancel();

            Map<String, Object> fields = timer.getFields();

            assertThat(fields).containsEntry("count", 3L).containsEntry("max", 3_000_000L);
        }
    }

    @Nested
    class LineProtocol {
        private final InfluxLineProtocol format = new InfluxLineProtocol();

        @Test
        void formatsSortedEscapedTagsTypedFieldsAndTheTimestamp() {
            Metric metric = new Metric("cpu load,x")
                    .tag("z", "last").tag("host name", "a=b")
                    .field("count", 42).field("ratio", -0.0).field("note", "say \"hi\", ok").field("up", true)
                    .timestamp(1_500L);

            // The measurement escapes space and comma, and the tags are sorted by key (host name
            // before z) with space and = escaped. The fields are sorted too: 42 gets the integer
            // suffix i, -0.0 prints as 0.0, the string is quoted with its inner quotes escaped,
            // and true stays bare. The timestamp 1500 ends the line after a space.
            assertThat(format.format(metric)).isEqualTo(
                    "cpu\\ load\\,x,host\\ name=a\\=b,z=last count=42i,note=\"say \\\"hi\\\", ok\",ratio=0.0,up=true 1500");
        }

        @Test
        void leavesOutAnUnsetTimestampAndRefusesMetricsWithoutFieldsOrWithEmptyTags() {
            // With no timestamp set, the line ends right after the fields.
            assertThat(format.format(new Metric("m").field("v", 1L))).isEqualTo("m v=1i");
            // Backslashes inside a string field are doubled, so C:\dir\ is written as "C:\\dir\\".
            assertThat(format.format(new Metric("m").field("path", "C:\\dir\\"))).isEqualTo("m path=\"C:\\\\dir\\\\\"");
            // Three inputs are refused with IllegalArgumentException: a metric with no fields, a
            // tag whose value is empty, and an empty measurement name.
            assertThatThrownBy(() -> format.format(new Metric("m"))).isInstanceOf(IllegalArgumentException.class);
            assertThatThrownBy(() -> format.format(new Metric("m").tag("t", "").field("v", 1L)))
                    .isInstanceOf(IllegalArgumentException.class);
            assertThatThrownBy(() -> format.format(new Metric("").field("v", 1L))).isInstanceOf(IllegalArgumentException.class);
        }
    }
}
