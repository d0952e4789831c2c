package com.jalrebex.scrutiny.formatter;

import com.jalrebex.scrutiny.metrics.Metric;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Renders a Metric as one InfluxDB line protocol record in the form measurement[,tags] fields[
 * timestamp]. At least one field is required; tags and the timestamp are optional.
 */
public class InfluxLineProtocol implements MetricFormatter {
    /**
     * Escape commas and spaces in measurement names
     * @param measurementName the unformatted measurement name
     * @return the formatted measurement name
     */
    public static String cleanMeasurementName(String measurementName) {
        if (measurementName == null || measurementName.isEmpty()) {
            throw new IllegalArgumentException("measurementName cannot be null or empty!");
        }

        // Commas and spaces would otherwise end the measurement token. Equal signs are left as
        // they are here, unlike in tags and field names.
        return measurementName
                .replace(",", "\\,")
                .replace(" ", "\\ ");
    }

    /**
     * Escape commas, equal signs, and spaces in tagString.
     * @param tagString the unformatted tag string
     * @return the formatted tag string
     */
    public static String cleanTagString(String tagString) {
        if (tagString == null || tagString.isEmpty()) {
            throw new IllegalArgumentException("tagString cannot be null or empty!");
        }

        // Tag keys and values share this escaping, so "a b=c" becomes "a\ b\=c". Empty tag values
        // are rejected rather than written.
        return tagString
                .replace(",", "\\,")
                .replace("=", "\\=")
                .replace(" ", "\\ ");
    }

    /**
     * Escape commas, equal signs, and spaces in fieldName.
     * @param fieldName the unformatted field name
     * @return the formatted field name
     */
    public static String cleanFieldName(String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("fieldName cannot be null or empty!");
        }

        return fieldName
                .replace(",", "\\,")
                .replace("=", "\\=")
                .replace(" ", "\\ ");
    }

    /**
     * Escape backslashes and double quotes in fieldValue.  Commas and spaces are left alone because string fields are
     * wrapped in double quotes.
     * @param fieldValue the unformatted string field value
     * @return the formatted string field value
     */
    public static String cleanStringField(String fieldValue) {
        if (fieldValue == null) {
            throw new IllegalArgumentException("fieldValue cannot be null!");
        }

        // We need to escape backslashes, first, and double quotes within string field values
        return fieldValue
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    /**
     * Gets a formatted string of the provided metric for use with InfluxDB.
     * @param metric a metric object that holds all fields needed for formatting
     * @return the formatted string of the provided metric
     */
    @Override
    public String format(Metric metric) {
        // The assert runs only with -ea; without it, a null metric fails with a
        // NullPointerException on the next line.
        assert metric != null;

        String measurementString = cleanMeasurementName(metric.getMeasurementName());
        String tagsString = getTagsString(metric.getTags());
        String fieldsString = getFieldsString(metric.getFields());
        // Every part is built before anything is appended, so an invalid tag or field throws
        // before any output exists.
        String timestampString = getTimestampString(metric.getTimestamp());

        StringBuilder formattedMessage = new StringBuilder(measurementString);
        // With no tags there is no comma, so the output reads "cpu value=1i" rather than "cpu,
        // value=1i".
        if (!tagsString.isEmpty()) {
            formattedMessage.append(",")
                    .append(tagsString);
        }
        formattedMessage.append(" ")
                .append(fieldsString);
        // A zero timestamp means unset and produces no timestamp token at all.
        if (!timestampString.isEmpty()) {
            formattedMessage.append(" ")
                    .append(timestampString);
        }

        return formattedMessage.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Accessory functions for format()
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Gets a formatted and sorted tag string of the provided tags map.<br>
     * Format: tagKey=tagValue[,tagKey=tagValue]...
     * @param tags the map of tags to include in the output message
     * @return the tag string portion of the formatted message
     */
    private String getTagsString(Map<String, String> tags) {
        // A TreeMap gives sorted key order, so the same tags always render the same way. A null
        // tags map or a null key throws NullPointerException, and an empty map yields "".
        TreeMap<String, String> sortedTags = new TreeMap<>(tags);

        StringBuilder formattedMessage = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedTags.entrySet()) {
            formattedMessage.append(cleanTagString(entry.getKey()))
                    .append("=")
                    .append(cleanTagString(entry.getValue()))
                    .append(",");
        }

        // Remove trailing ","
        if (formattedMessage.length() > 0) {
            formattedMessage.deleteCharAt(formattedMessage.length() - 1);
        }

        return formattedMessage.toString();
    }

    /**
     * Gets a formatted and sorted field string of the provided metricFields map.<br>
     * Format: fieldKey=fieldValue[,fieldKey=fieldValue]...
     * Note that at least one field is required.
     * @param metricFields the map of fields to include in the output message
     * @return the field string portion of the formatted message
     */
    private String getFieldsString(Map<String, Object> metricFields) {
        Objects.requireNonNull(metricFields);

        // Fields are sorted by their escaped names, for the same stable output as the tags.
        Map<String, String> formattedFields = new TreeMap<>();

        for (Map.Entry<String, Object> entry : metricFields.entrySet()) {
            String fieldName = cleanFieldName(entry.getKey());

            Object storedValue = entry.getValue();
            String fieldValue;
            if (storedValue == null) {
                throw new IllegalArgumentException("fieldValue cannot be null!");
            } else if (storedValue instanceof Long) {
                // The "i" suffix marks an integer field, so 42L becomes "42i".
                fieldValue = storedValue + "i";
            } else if (storedValue instanceof Double) {
                // Adding 0.0 turns -0.0 into 0.0, so "-0.0" is never written. Large values print
                // in exponent form, for example "1.0E10".
                fieldValue = Double.toString((double)storedValue + 0.0);
            } else if (storedValue instanceof String) {
                // Commas and spaces are kept because the value is quoted, so a"b becomes "a\"b".
                fieldValue = "\"" + cleanStringField((String)storedValue) + "\"";
            } else if (storedValue instanceof Boolean) {
                fieldValue = storedValue.toString();
            } else {
                throw new IllegalArgumentException("fieldValue must be a Long, Double, String, or Boolean!");
            }

            // Each branch above yields at least one character, so this cannot be reached with the
            // types listed.
            if (fieldValue.isEmpty()) {
                throw new IllegalArgumentException("fieldValue is empty. This should not happen!");
            }

            formattedFields.put(fieldName, fieldValue);
        }

        // Reached when the metric has no fields, since every entry above either adds a field or
        // throws.
        if (formattedFields.size() == 0) {
            throw new IllegalArgumentException("At least one field is required!");
        }

        // There is always at least one entry here, so removing the trailing comma always deletes a
        // character.
        StringBuilder formattedMessage = new StringBuilder();
        for (Map.Entry<String, String> entry : formattedFields.entrySet()) {
            formattedMessage.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue())
                    .append(",");
        }

        // Remove trailing ","
        formattedMessage.deleteCharAt(formattedMessage.length() - 1);

        return formattedMessage.toString();
    }

    /**
     * Gets the provided Unix timestamp in nanoseconds as a string.
     * @param timestamp the Unix timestamp in nanoseconds to include in the output
     * @return a string containing the provided timestamp for use in the output of the format function
     */
    private String getTimestampString(Long timestamp) {
        StringBuilder formattedMessage = new StringBuilder();
        // Zero means no timestamp was set, and the caller then omits the token. A null Long would
        // throw on unboxing.
        if (timestamp != 0) {
            formattedMessage.append(timestamp);
        }

        return formattedMessage.toString();
    }
}
