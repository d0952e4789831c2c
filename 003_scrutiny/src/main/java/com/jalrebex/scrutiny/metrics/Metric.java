package com.jalrebex.scrutiny.metrics;

import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class Metric provides data model for in memory metrics.
 */

public class Metric {

    private static Logger LOG = LoggerFactory.getLogger(Metric.class);

    /**
     * The number of nanoseconds per millisecond for calculating timestamps.
     */
    private static final long NANOSECONDS_PER_MILLISECOND = 1_000_000;

    /**
     * A random starting offset for the nanosecond increment so that timestamps generated in different VMs
     * started at the same time are unlikely to collide.
     */
    private static final long NANO_INCREMENT_RANDOMIZATION_HACK =
            new Random().nextInt((int) (NANOSECONDS_PER_MILLISECOND - 10));

    ///////////////////////////////////////////////////////////////////////////
    // Private Members
    ///////////////////////////////////////////////////////////////////////////

    /** The measurement (metric) name. */
    private final String measurementName;

    /** The tags (indexed dimensions) of this instance. */
    private final Map<String, String> tags = new TreeMap<String, String>();

    /** The fields (metrics) of this instance. */
    private final Map<String, Object> fields = new TreeMap<String, Object>();

    /** The timestamp of this instance in nanoseconds since the Unix epoch. */
    private long timestamp = 0;

    /** Last epoch millisecond value seen. */
    private static long lastMillis;
    /** Incremental value of nanoseconds within milliseconds to ensure uniqueness. */
    private static long nanoIncrement;

    ///////////////////////////////////////////////////////////////////////////
    // Object Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Constructor with a measurement name.
     *
     * @param measurementName Name of the measurement
     */
    public Metric(String measurementName) {
        // An empty name is accepted here but rejected later by InfluxLineProtocol.format.
        if (measurementName == null) {
            throw new IllegalArgumentException("measurementName cannot be null!");
        }
        this.measurementName = measurementName;
    }

    /**
     * A deep copy constructor taking a Metric.
     *
     * @param metricToCopy the Metric to copy
     */
    public Metric(Metric metricToCopy) {
        // The getters return fresh TreeMaps, so the copy shares no map with the source. The stored
        // values are immutable Long, Double, String or Boolean. A null source throws
        // NullPointerException.
        this(new String(Objects.requireNonNull(metricToCopy).getMeasurementName()));
        addTags(metricToCopy.getTags());
        addFields(metricToCopy.getFields());
        // The source timestamp is already non-negative, so the clamp in timestamp(Long) leaves it
        // unchanged.
        timestamp(metricToCopy.getTimestamp());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Measurement Name Functions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Gets the measurement name.
     * @return the measurement name
     */
    public String getMeasurementName() {
        return measurementName;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Tag Functions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Adds the tag map.  If a key in the new map is found in the old map, the single value
     * associated with the key will be overwritten.
     * @param tags a map of tag names to their corresponding values
     * @return this instance
     */
    public Metric addTags(Map<String, String> tags) {
        // A null map is ignored rather than treated as an error. Existing tags with the same key
        // are overwritten.
        if (tags != null) {
            for (Map.Entry<String, String> tag : tags.entrySet()) {
                tag(tag.getKey(), tag.getValue());
            }
        }
        return this;
    }

    /**
     * Add a tag to the metric.  All tag names and values are typically converted to
     * strings at some point, regardless of how they are passed in.  However, to provide
     * for some measure of static type safety, overloading at the tag() level has been
     * avoided.
     * @param tagName the name of the tag to add
     * @param tagValue the tag's value
     * @return this instance
     */
    public Metric tag(String tagName, String tagValue) {
        // A null tagName throws NullPointerException from the TreeMap. A null value is stored and
        // only rejected when formatted.
        tags.put(tagName, tagValue);
        return this;
    }

    /**
     * Remove a tag from the metric.
     * @param tagName the tag's name
     * @return this instance
     */
    public Metric removeTag(String tagName) {
        tags.remove(tagName);
        return this;
    }

    /**
     * Removes all tags from the metric.
     * @return this instance
     */
    public Metric clearTags() {
        tags.clear();
        return this;
    }

    /**
     * Returns a copy of the tag names currently stored.
     * @return the current tag names and values
     */
    public Map<String, String> getTags() {
        // Return a new TreeMap to avoid tampering of the original
        return new TreeMap<>(tags);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Field Functions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Adds the field map.  If a key in the new map is found in the old map, the single value
     * associated with the key will be overwritten.
     * @param fields a map of field names to their corresponding values
     * @return this instance
     */
    public Metric addFields(Map<String, Object> fields) {
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                field(field.getKey(), field.getValue());
            }
        }
        return this;
    }

    /**
     * Add a field to the metric. All field names and values are typically converted
     * to strings at some point, regardless of how they are passed in.  Therefore
     * in order to provide for some measure of static type safety, here we enforce
     * the supported types rather than making type assumptions about arbitrary objects.
     * @param fieldName the name of the field to add
     * @param fieldValue the field's value
     * @return this instance
     */
    public Metric field(String fieldName, Object fieldValue) {
        // Integer and Float are widened, so the fields map only ever holds Long, Double, String or
        // Boolean, the types the formatter accepts. Null and any other type, such as Short, are
        // logged and dropped instead of thrown.
        if (fieldValue instanceof Long) {
            return field(fieldName, (Long)fieldValue);
        } else if (fieldValue instanceof Integer) {
            return field(fieldName, (Integer)fieldValue);
        } else if (fieldValue instanceof Double) {
            return field(fieldName, (Double)fieldValue);
        } else if (fieldValue instanceof Float) {
            return field(fieldName, (Float)fieldValue);
        } else if (fieldValue instanceof String) {
            return field(fieldName, (String)fieldValue);
        } else if (fieldValue instanceof Boolean) {
            return field(fieldName, (Boolean)fieldValue);
        } else {
            LOG.warn("Scrutiny Error: Cannot add field to metric!",
                    new IllegalArgumentException("Object type " +
                            (fieldValue != null ? fieldValue.getClass().getSimpleName() : "null") +
                            " is not supported!"));
            return this;
        }
    }

    /**
     * Integer version.
     * @param fieldName the name of the field to add
     * @param fieldValue the field's value
     * @return this instance
     */
    public Metric field(String fieldName, Integer fieldValue) {
        // All integers are stored in the Java map as longs
        return field(fieldName, fieldValue.longValue());
    }

    /**
     * Long version.
     * @param fieldName the name of the field to add
     * @param fieldValue the field's value
     * @return this instance
     */
    public Metric field(String fieldName, Long fieldValue) {
        // Values arriving through field(String, Object) are never null, but a direct call with
        // null stores null, which the formatter then rejects.
        fields.put(fieldName, fieldValue);
        return this;
    }

    /**
     * Float version.
     * @param fieldName the name of the field to add
     * @param fieldValue the field's value
     * @return this instance
     */
    public Metric field(String fieldName, Float fieldValue) {
        // All floating point in the Java map is stored as Java doubles
        return field(fieldName, fieldValue.doubleValue());
    }

    /**
     * Double version.
     * @param fieldName the name of the field to add
     * @param fieldValue the field's value
     * @return this instance
     */
    public Metric field(String fieldName, Double fieldValue) {
        fields.put(fieldName, fieldValue);
        return this;
    }

    /**
     * String version.
     * @param fieldName the name of the field to add
     * @param fieldValue the field's value
     * @return this instance
     */
    public Metric field(String fieldName, String fieldValue) {
        fields.put(fieldName, fieldValue);
        return this;
    }

    /**
     * Boolean version.
     * @param fieldName the name of the field to add
     * @param fieldValue the field's value
     * @return this instance
     */
    public Metric field(String fieldName, Boolean fieldValue) {
        fields.put(fieldName, fieldValue);
        return this;
    }

    /**
     * Remove a field from the metric.
     * @param fieldName the field's name
     * @return this instance
     */
    public Metric removeField(String fieldName) {
        fields.remove(fieldName);
        return this;
    }

    /**
     * Removes all fields from the metric.
     * @return this instance
     */
    public Metric clearFields() {
        fields.clear();
        return this;
    }

    /**
     * Returns a copy of the field key names and field values currently stored.
     * @return the current field name and field values
     */
    public Map<String, Object> getFields() {
        // Return a new TreeMap to avoid tampering of the original
        return new TreeMap<>(fields);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Timestamp Functions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Resets the timestamp to the current server time.
     * @return this instance
     */
    public Metric timestamp() {
        timestamp = getReservedTimestamp();
        return this;
    }

    /**
     * Sets the timestamp to the value provided.
     * @param uniqueEpochNanos the Unix epoch time in nanoseconds
     * @return this instance
     */
    public Metric timestamp(Long uniqueEpochNanos) {
        // Negative values clamp to 0, which the formatter treats as no timestamp. A null argument
        // throws on unboxing.
        timestamp = Math.max(0, uniqueEpochNanos);
        return this;
    }

    /**
     * Retrieves a unique reserved timestamp value without retaining the value in any Metric object.
     * All methods and overloads of this function are thread safe so as to ensure timestamps generated
     * still remain unique and not duplicated even across different threads.
     * @return a unique epoch nano timestamp based on milliseconds since the epoch and a running incrementer of nanoseconds
     */
    public static synchronized long getReservedTimestamp() {
        // Guarantee a unique value by starting from the epoch millis and keeping an incrementing
        // nanoIncrement value for each value, resetting it when the epoch millis changes.
        final long epochMillis = System.currentTimeMillis();
        // The state is static and the method is synchronized on Metric.class, so every Metric in
        // the class loader draws from one sequence. A new millisecond restarts the counter at the
        // per-VM random offset.
        if (lastMillis != epochMillis) {
            lastMillis = epochMillis;
            // The offset lies in 0..999,989, so at least 10 values fit in any millisecond before
            // the check below fires.
            nanoIncrement = NANO_INCREMENT_RANDOMIZATION_HACK;
        }
        // This is reached after more than (1,000,000 - offset) calls within one millisecond.
        if (nanoIncrement >= NANOSECONDS_PER_MILLISECOND) {
            LOG.error("nanoIncrement value meets or exceeds 1,000,000! Timestamp values have wrapped and will " +
                    "be out of order.");
        }

        // For example, epochMillis 5 with nanoIncrement 300 gives 5,000,300. The modulo keeps the
        // result inside the same millisecond, so after 999,999 the next value is 5,000,000, which
        // is lower than the one before it.
        return (epochMillis * NANOSECONDS_PER_MILLISECOND) + (nanoIncrement++ % NANOSECONDS_PER_MILLISECOND);
    }

    /**
     * Gets the timestamp associated with this metric.
     * @return the Unix epoch time in nanoseconds
     */
    public long getTimestamp() {
        return timestamp;
    }
}
