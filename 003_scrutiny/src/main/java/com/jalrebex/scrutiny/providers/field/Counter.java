package com.jalrebex.scrutiny.providers.field;

import com.jalrebex.scrutiny.collectors.WindowedDataAccumulator;
import com.jalrebex.scrutiny.providers.Resettable;
import com.jalrebex.scrutiny.utils.QuantileCalculator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class Counter provides a windowed threadsafe event counter of type Long that provides field
 * support.
 */
public class Counter implements FieldProvider, Resettable {
    private static final Long NANOS_PER_SECOND = 1000000000L;

    protected final WindowedDataAccumulator<Long> windowedDataAccumulator;
    protected final boolean resetOnGetFields;

    public Counter() {
        this(null, true);
    }

    public Counter(boolean resetOnGetFields) {
        this(null, resetOnGetFields);
    }

    public Counter(WindowedDataAccumulator<Long> windowedDataAccumulator, boolean resetOnGetFields) {
        // A null accumulator is replaced by a new one built with NULL_POLICY.IGNORE.
        this.windowedDataAccumulator = windowedDataAccumulator != null ?
                windowedDataAccumulator : new WindowedDataAccumulator<>(WindowedDataAccumulator.NULL_POLICY.IGNORE);
        this.resetOnGetFields = resetOnGetFields;
    }

    public void update(long value) {
        windowedDataAccumulator.submit(value);
    }

    WindowedDataAccumulator.DataSnapshot<Long> getDataSnapshot() {
        return windowedDataAccumulator.getDataSnapshot();
    }

    WindowedDataAccumulator.DataSnapshot<Long> getDataSnapshot(boolean reset) {
        return windowedDataAccumulator.getDataSnapshot(reset);
    }

    /**
     * Calling reset() manually will allow users to group multiple threads into a single timer.
     * Note that when manually calling reset(), resetOnGetFields should be set to false in the constructor.
     */
    @Override
    public void reset() {
        windowedDataAccumulator.reset();
    }

    /**
     * Takes a snapshot of the counter data and returns a map of computed field values.
     * These values currently include: count, sum, min, max, mean, and median.
     * By default, this will either clear the event queue or not depending on the
     * setting passed into this instance's constructor.
     *
     * @return a map of field names and field values
     */
    @Override
    public Map<String, Object> getFields() {
        // Whether reading clears the window is fixed by the constructor flag.
        return getFields(resetOnGetFields);
    }

    /**
     * Takes a snapshot of the counter data and returns a map of computed field values.
     * These values currently include: count, sum, min, max, mean, and median.
     * @return a map of field names and field values
     */
    public Map<String, Object> getFields(boolean resetOnGetFields) {
        // The argument overrides the constructor's resetOnGetFields for this call only.
        WindowedDataAccumulator.DataSnapshot<Long> dataSnapshot = windowedDataAccumulator.getDataSnapshot(resetOnGetFields);
        // Sorting puts the minimum at index 0 and the maximum last, and the median is taken from
        // this ordered list.
        Collections.sort(dataSnapshot.data);

        Map<String, Object> outputFields = new HashMap<>();

        Long valuesCount = (long)dataSnapshot.data.size();
        // The count and count.rate fields are always present, even for an empty window. The other
        // statistics appear only when there is data.
        outputFields.put("count", valuesCount);

        // Units are events per second
        Double valuesRateMean = (double)valuesCount / dataSnapshot.durationNanos * NANOS_PER_SECOND;
        // For example, 50 events over 2,000,000,000 ns gives 25.0 per second. A zero duration
        // yields Infinity, or NaN when the count is also 0.
        outputFields.put("count.rate", valuesRateMean);

        // Return special case fields for data
        if (valuesCount > 0) {
            // Return sum and sum.rate
            Long valuesSum = new Long(0);
            // The sum is a long and wraps around silently on overflow.
            for (Long value : dataSnapshot.data) {
                valuesSum += value;
            }
            outputFields.put("sum", valuesSum);
            Double sumRateMean = (double) valuesSum / dataSnapshot.durationNanos * NANOS_PER_SECOND;
            outputFields.put("sum.rate", sumRateMean);

            // Return min
            Long valueMin = dataSnapshot.data.get(0);
            outputFields.put("min", valueMin);

            // Return max
            Long valueMax = dataSnapshot.data.get((int)Math.max(valuesCount - 1, 0));
            outputFields.put("max", valueMax);

            // Return Mean
            Double valueMean = (double) valuesSum / valuesCount;
            // For example, values [2, 4, 9] give a mean of 5.0.
            outputFields.put("mean", valueMean);

            // Return median
            Double valueMedian = QuantileCalculator.getMedian(dataSnapshot.data);
            outputFields.put("median", valueMedian);
        }

        return outputFields;
    }
}
