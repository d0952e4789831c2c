package com.jalrebex.scrutiny.providers.field;

import com.jalrebex.scrutiny.collectors.WindowedDataAccumulator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class Timer provides a windowed threadsafe timer that provides field support.
 */
public class Timer extends Counter {
    private static Logger LOG = LoggerFactory.getLogger(Timer.class);

    /**
     * Start times are keyed by thread id, and 0 means no timer is running. Each thread reads and
     * writes only its own key.
     */
    private final Map<Long, Long> startNanos = Collections.synchronizedMap(new HashMap<>());

    public Timer() {
        super(null, true);
    }

    public Timer(boolean resetOnGetFields) {
        super(null, resetOnGetFields);
    }

    public Timer(WindowedDataAccumulator<Long> windowedDataAccumulator, boolean resetOnGetFields) {
        super(windowedDataAccumulator, resetOnGetFields);
    }

    public void start() {
        long threadID = Thread.currentThread().getId();
        long nanos = startNanos.getOrDefault(threadID, 0L);

        if (nanos == 0) {
            // A second start on the same thread is logged instead of thrown, and the first start
            // time is kept.
            startNanos.put(threadID, System.nanoTime());
        } else {
            LOG.error("Scrutiny Error: Unable to start new timer!",
                    new IllegalThreadStateException("Thread already has a timer started."));
        }
    }

    /**
     * Attempts to stop this thread's timer, records the elapsed time, and clears the thread's start time.
     */
    public void stop() {
        long threadID = Thread.currentThread().getId();
        long nanos = startNanos.getOrDefault(threadID, 0L);

        if (nanos != 0) {
            // The elapsed time is recorded before the start time is cleared, so the thread can
            // start again straight away.
            update(System.nanoTime() - nanos, TimeUnit.NANOSECONDS);
            startNanos.remove(threadID);
        } else {
            LOG.error("Scrutiny Error: Unable to stop timer!",
                    new IllegalThreadStateException("Thread does not have a running timer."));
        }
    }

    /**
     * The start time is discarded without recording anything, and no error is raised if none was
     * running.
     */
    public void cancel() {
        startNanos.remove(Thread.currentThread().getId());
    }

    /**
     * A helper function that will start the timer, execute the callable, and stop the timer on completion of the
     * callable.
     * @param event a Callable function to be executed and timed
     * @param <T> return type of the Callable function
     * @return any value returned by the Callable function (the timer is stopped even if it throws)
     * @throws Exception any exceptions thrown by the Callable function
     */
    public <T> T track(Callable<T> event) throws Exception {
        // If start fails because a timer is already running, stop in the finally block still
        // records time from that earlier start.
        start();
        try {
            return event.call();
        } finally {
            stop();
        }
    }

    @Override
    public void update(long durationNanos) {
        // A negative duration is logged and dropped, never thrown or recorded.
        if (durationNanos < 0) {
            LOG.error("Scrutiny Error: Unable to update time tracking with new data point!",
                    new IllegalArgumentException("Added duration cannot be negative!"));
            return;
        }

        super.update(durationNanos);
    }

    /**
     * Adds the provided duration to the timer.
     *
     * @param duration TimeUnit duration of the event
     * @param timeUnit the time unit of duration
     */
    public void update(long duration, TimeUnit timeUnit) {
        // For example, 3 MILLISECONDS becomes 3,000,000 ns. TimeUnit.toNanos saturates at
        // Long.MAX_VALUE or Long.MIN_VALUE on overflow.
        update(Objects.requireNonNull(timeUnit).toNanos(duration));
    }
}
