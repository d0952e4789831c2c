/*
 * Collects submitted values for a time window that starts at a System.nanoTime() reading, and
 * hands out snapshots holding a copy of the values with the window's start, end and length. Null
 * values are handled by a policy fixed at construction. The list and start time change only under
 * the list's lock, so a snapshot taken with clearData begins the next window exactly where it
 * ended, with no value lost between copy and clear.
 */
package com.jalrebex.scrutiny.collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowedDataAccumulator<T> {

    public static enum NULL_POLICY {
        ACCEPT, //Allow null values to be submitted and stored along with other values.
        IGNORE, //Filter out or ignore submitted null values.
        REJECT  //Reject submitted null values and log an UnsupportedOperationException error instead.
    }

    private static Logger LOG = LoggerFactory.getLogger(WindowedDataAccumulator.class);

    protected final NULL_POLICY nullPolicy;
    protected final List<T> storedValues = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only meaningful as a difference to another nanoTime reading, as DataSnapshot uses it.
     */
    protected long initialNanos;

    public WindowedDataAccumulator(NULL_POLICY policy) {
        nullPolicy = policy;
        reset();
    }

    public void submit(T newValue) {
        // ACCEPT stores nulls; IGNORE drops them silently; REJECT drops them too and logs an
        // error, but nothing is thrown to the caller.
        if (newValue == null && nullPolicy != NULL_POLICY.ACCEPT) {
            if (nullPolicy == NULL_POLICY.REJECT) {
                LOG.error("Scrutiny Error: Unable to submit value to WindowedDataAccumulator!",
                        new UnsupportedOperationException("Null values are not allowed when using REJECT policy.")
                );
            }
            // If NULL_POLICY.IGNORE, no need to throw an error or do anything at all.
            return;
        }
        synchronized (storedValues) {
            storedValues.add(newValue);
        }
    }

    public void reset() {
        reset(System.nanoTime());
    }

    public void reset(long resetNanos) {
        synchronized (storedValues) {
            storedValues.clear();
            initialNanos = resetNanos;
        }
    }

    public WindowedDataAccumulator.DataSnapshot<T> getDataSnapshot() {
        return getDataSnapshot(false);
    }

    public WindowedDataAccumulator.DataSnapshot<T> getDataSnapshot(boolean clearData) {
        WindowedDataAccumulator.DataSnapshot<T> output;
        synchronized(storedValues) {
            output = new WindowedDataAccumulator.DataSnapshot<>(initialNanos, new ArrayList<>(storedValues));
            if (clearData) {
                // Reusing the snapshot time as the new start leaves neither a gap nor an overlap
                // between consecutive windows.
                reset(output.snapshotNanos);
            }
        }
        return output;
    }


    public static class DataSnapshot<T> {
        public final long initialNanos;
        public final List<T> data;
        public final long snapshotNanos;
        public final long durationNanos;

        public DataSnapshot(long initialNanos, List<T> data) {
            this.snapshotNanos = System.nanoTime();
            assert (snapshotNanos > initialNanos);
            this.initialNanos = initialNanos;
            // Kept at least 1, so a rate such as data.size() / durationNanos never divides by zero
            // even if both readings are equal.
            this.durationNanos = Math.max(1, snapshotNanos - this.initialNanos);
            this.data = Objects.requireNonNull(data);
        }
    }
}
