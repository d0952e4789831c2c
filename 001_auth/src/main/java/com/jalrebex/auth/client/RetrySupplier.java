package com.jalrebex.auth.client;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Supplies T. On failure to supply, the exception handler decides whether to retry: it retries unless the handler
 * throws, waiting the configured time before each retry.
 */
public class RetrySupplier<T> implements Supplier<Optional<T>> {

    private static final Logger log = LogManager.getLogger(RetrySupplier.class);

    private final Supplier<T> supplier;
    private final List<Long> retryWait;
    private final String entityName;
    private final Consumer<RuntimeException> exceptionHandler;

    public RetrySupplier(Supplier<T> supplier, List<Long> retryWait, String entityName, Consumer<RuntimeException> exceptionHandler) {
        // An empty list is allowed and gives a single attempt with no retries.
        if (retryWait == null || retryWait.stream().anyMatch(l -> l < 0)) {
            throw new IllegalArgumentException("Retry wait must be a non-null List whose elements are all >= 0.");
        }

        this.supplier = supplier;
        this.retryWait = retryWait;
        this.entityName = entityName;
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Makes retryWait.size() + 1 attempts: with waits [100, 500] it calls at once, again after 100
     * ms, then after 500 ms.
     */
    @Override
    public Optional<T> get() {
        //get attempt number 0 is the first, not really a retry
        for (int attempt = 0; attempt <= retryWait.size(); attempt++) {
            //don't wait on first attempt to get
            if (attempt != 0) {
                log.info(String.format("Unable to get %s. Retrying.", entityName));
                try {
                    //retry number attempt uses the wait at index attempt - 1
                    Thread.sleep(retryWait.get(attempt - 1));
                } catch (InterruptedException e) {
                    log.info(String.format("Unable to get %s. Thread interrupted.", entityName));
                    // An interrupt during a wait ends retrying with an empty result, and stays set
                    // for the caller to see.
                    Thread.currentThread().interrupt();
                    return Optional.empty();
                }
            }
            try {
                // A null from supplier makes Optional.of throw NullPointerException, which is
                // handled like any other failure.
                return Optional.of(supplier.get());
            } catch (RuntimeException e) {
                try {
                    // Returning normally means retry; throwing stops. Checked exceptions and
                    // Errors are not caught.
                    exceptionHandler.accept(e);
                } catch (RuntimeException re) {
                    log.info(String.format("Unable to get %s. Not retrying: %s", entityName, re.getMessage()));
                    return Optional.empty();
                }
            }
        }
        log.info(String.format("Unable to get %s after %s retries.", entityName, retryWait.size()));
        // Empty covers exhausted retries, a refusing handler and interruption alike.
        return Optional.empty();
    }

}
