package com.jalrebex.scrutiny.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Container for a series of data points derived from {@link Metric} points that came in with the same
 * measurement name, tag mappings, and field key values.
 * @param <T> an object type that is compatible with the DataCollector downstream
 */
public class Series<T> {
    /** The measurement name shared by all data points in the series. */
    public final String measurementName;
    /** The tag mappings shared by all data points in the series. */
    public final Map<String, String> tags;

    /**
     * Contributors are kept in a HashMap, so their iteration order is unspecified.
     */
    private final Map<Object, T> contributors = new HashMap<>();

    public Series(String measurementName, Map<String, String> tags) {
        // This check runs only with -ea; without it, an empty or null name is stored as given.
        assert measurementName != null && !measurementName.isEmpty();

        this.measurementName = measurementName;
        // The tags are copied into a sorted map, so later changes to the caller's map are not
        // seen. A null map stays null rather than becoming empty.
        this.tags = tags != null ? new TreeMap<>(tags) : null;
    }

    /**
     * Get the contributor associated with a given map key.
     * @param contributorKey the key whose associated contributor is to be returned
     * @return the contributor to which the specified key is mapped, or null if this map contains no mapping
     *         for the key
     */
    public T getContributor(Object contributorKey) {
        return contributors.get(contributorKey);
    }

    /**
     * Get the contributors associated with this Series.
     * @return a list of the contributors
     */
    public List<T> getContributors() {
        // This is a fresh list in HashMap order, not insertion order. Changing it does not change
        // the series.
        return new ArrayList<>(contributors.values());
    }

    /**
     * Add a new contributor with the key specified.
     * @param contributorKey the key associated with the value
     * @param contributor the contributor to be associated with the specified key
     * @return the previous value associated with key, or null if there was no mapping for key. (A null return can
     *     also indicate that the map previously associated null with key, if the implementation supports null values.)
     */
    public T addContributor(Object contributorKey, T contributor) {
        // Reusing a key replaces the earlier contributor.
        return contributors.put(contributorKey, contributor);
    }
}
