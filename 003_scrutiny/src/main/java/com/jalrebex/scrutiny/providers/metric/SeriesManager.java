package com.jalrebex.scrutiny.providers.metric;

import com.jalrebex.scrutiny.metrics.Metric;
import com.jalrebex.scrutiny.metrics.Series;
import com.jalrebex.scrutiny.providers.Resettable;
import com.jalrebex.scrutiny.providers.field.FieldProvider;
import com.jalrebex.scrutiny.providers.field.FieldProviderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches one Series per measurement name and tag set, and within each series one Contributor per
 * provider class and prefix. Every cache access is guarded by the seriesCache monitor.
 */
public class SeriesManager implements MetricProvider, Resettable {
    private static Logger LOG;

    static {
        LOG = LoggerFactory.getLogger(SeriesManager.class);
    }

    private final Map<List<Object>, Series<Contributor>> seriesCache = new HashMap<>();
    private final FieldProviderFactory fieldProviderFactory;

    public SeriesManager() {
        // An empty anonymous factory, so provider instances come from FieldProviderFactory's own
        // get.
        this.fieldProviderFactory = new FieldProviderFactory() {
        };
    }

    public SeriesManager(FieldProviderFactory fieldProviderFactory) {
        this.fieldProviderFactory = Objects.requireNonNull(fieldProviderFactory);
    }

    private Series getSeries(final String measurementName,
                             final Map<String, String> tags) {
        final List<Object> seriesKey = getSeriesKey(measurementName, tags);
        Series series;

        // Check and create under the lock so concurrent callers for the same key share one Series.
        synchronized (seriesCache) {
            if (!seriesCache.containsKey(seriesKey)) {
                seriesCache.put(seriesKey, new Series<>(measurementName, tags));
            }

            series = seriesCache.get(seriesKey);
        }

        return series;
    }

    private List<Object> getSeriesKey(final String measurementName,
                                      final Map<String, String> tags) {
        // Tags are copied into a TreeMap so insertion order does not change the key. TreeMap's
        // natural ordering rejects null tag keys. The name and tags themselves are the key, so no
        // two different series share one; null tags count as no tags.
        final TreeMap<String, String> sortedTags = tags != null ? new TreeMap<>(tags) : new TreeMap<>();

        return Arrays.asList(measurementName, sortedTags);
    }

    private <T extends FieldProvider> Contributor<T> getContributor(final Series<Contributor> series,
                                                                    final String fieldNamePrefixOverride,
                                                                    final Class<T> fieldProviderClass) {
        Objects.requireNonNull(series);

        final List<Object> contributorKey = getContributorKey(fieldNamePrefixOverride, fieldProviderClass);
        Contributor contributor;

        synchronized (seriesCache) {
            Contributor<T> seriesContributor = series.getContributor(contributorKey);

            // If the contributor map contains no existing object for this key, we should create a new instance.
            if (seriesContributor == null) {
                // The provider instance is created only the first time this prefix and class pair
                // is seen in the series. Later calls reuse it.
                final T fieldProviderInstance = fieldProviderFactory.get(fieldProviderClass);
                seriesContributor = new Contributor<>(fieldNamePrefixOverride, fieldProviderInstance);

                final Contributor existingContributor = series.addContributor(contributorKey, seriesContributor);

                // Some threading issue that is totally unexpected
                if (existingContributor != null) {
                    LOG.error("uh oh");
                }
            }

            contributor = seriesContributor;
        }

        return contributor;
    }

    private List<Object> getContributorKey(final String fieldNamePrefixOverride,
                                           final Class<? extends FieldProvider> fieldProviderClass) {
        // Prefix and class both feed the key, so one provider class can appear several times in a
        // series under different overrides. Null and "" overrides resolve to the same simple-name
        // prefix and share one contributor.
        return Arrays.asList(Contributor.calcPrefixString(fieldNamePrefixOverride, fieldProviderClass), fieldProviderClass);
    }

    public <T extends FieldProvider> T get(final Class<T> fieldProviderClass, final String measurementName) {
        return get(fieldProviderClass, measurementName, null, null);
    }

    public <T extends FieldProvider> T get(final Class<T> fieldProviderClass, final String measurementName, final Map<String, String> tags) {
        return get(fieldProviderClass, measurementName, null, tags);
    }

    public <T extends FieldProvider> T get(final Class<T> fieldProviderClass, final String measurementName, final String fieldNamePrefixOverride) {
        return get(fieldProviderClass, measurementName, fieldNamePrefixOverride, null);
    }

    public <T extends FieldProvider> T get(final Class<T> fieldProviderClass, final String measurementName, final String fieldNamePrefixOverride, final Map<String, String> tags) {

        // Holding the lock across both lookups makes series and contributor creation one atomic
        // step. The nested synchronized blocks re-enter the same monitor.
        synchronized (seriesCache) {
            final Series series = getSeries(measurementName, tags);
            final Contributor<T> contributor = getContributor(series, fieldNamePrefixOverride, fieldProviderClass);

            // Ensure that the contributor we are returning (if it already exists) has the expected class.
            // Although I'm not 100% sure this is an issue, since the contributor key is a function
            // of the provider class.
            assert fieldProviderClass.isInstance(contributor.instance);

            return contributor.instance;
        }
    }

    @Override
    public List<Metric> provideMetrics() {
        final List<Metric> outputMetrics = new ArrayList<>();

        // Fields are read under the lock so no contributor is added to a series while it is being
        // iterated.
        synchronized (seriesCache) {

            for (Series series : seriesCache.values()) {
                final Metric seriesMetric = generateSeriesMetric(series);

                // If this series has fields to report, then include the metric.
                if (seriesMetric.getFields().size() > 0) {
                    outputMetrics.add(seriesMetric);
                }
            }
        }

        return outputMetrics;
    }

    private Metric generateSeriesMetric(final Series<Contributor> series) {
        final Metric seriesMetric = new Metric(series.measurementName).addTags(series.tags);

        // Append fields from each of the contributors for this series
        for (Contributor contributor : series.getContributors()) {
            final Map<String, Object> contributorFields = contributor.instance.getFields();

            if (contributorFields != null) {
                final Map<String, Object> existingFields = seriesMetric.getFields();

                // If there are any fields to report, then append them to this series metric.
                for (Map.Entry<String, Object> contributorField : contributorFields.entrySet()) {
                    // Example: prefix "FooProvider" and field "count" give "FooProvider-count".
                    final String fieldKey = contributor.fieldPrefix + "-" + contributorField.getKey();

                    if (existingFields.containsKey(fieldKey)) {
                        // A later contributor's value replaces the earlier one. The exception is
                        // attached only for its stack trace and is never thrown.
                        LOG.error("Scrutiny Error: Duplicate entries for field [" + fieldKey + "] will cause value overwrite and a possible loss of data! " +
                                        "Please use an appropriate fieldNamePrefixOverride to ensure unique field names.",
                                new RuntimeException("Field [" + fieldKey + "] value [" + contributorField.getValue() + "] will overwrite [" + existingFields.get(fieldKey) + "]"));
                    }

                    seriesMetric.field(fieldKey, contributorField.getValue());
                }
            }
        }

        return seriesMetric;
    }

    @Override
    public void reset() {
        // Only provider state is reset. Cached series and contributors stay in place.
        synchronized (seriesCache) {
            // Loop through all series and contributors, and reset them if they implement Resettable.
            // Note that some contributors may not implement resettable, but we check this anyway to be safe,
            // since there's a chance I may forget to implement or accidentally remove the interface from a
            // provider.
            for (Series<Contributor> series : seriesCache.values()) {
                for (Contributor contributor : series.getContributors()) {
                    if (contributor.instance instanceof Resettable) {
                        ((Resettable) contributor.instance).reset();
                    }
                }
            }
        }
    }

    public static class Contributor<T extends FieldProvider> {
        public final String fieldPrefix;
        public final T instance;

        private Contributor(final String fieldNamePrefixOverride, final T fieldProvider) {
            this.instance = Objects.requireNonNull(fieldProvider);
            this.fieldPrefix = calcPrefixString(fieldNamePrefixOverride, fieldProvider.getClass());
        }

        private static String calcPrefixString(final String fieldNamePrefixOverride, final Class<? extends FieldProvider> fieldProviderClass) {
            // Example: a null or empty override with class FooProvider yields "FooProvider".
            return fieldNamePrefixOverride != null && !fieldNamePrefixOverride.equalsIgnoreCase("") ? fieldNamePrefixOverride : fieldProviderClass.getSimpleName();
        }
    }
}
