package com.jalrebex.auth.client;

import com.auth0.jwk.InvalidPublicKeyException;
import com.jalrebex.auth.exception.HttpException;
import com.jalrebex.auth.exception.HttpUnauthorized;

import java.security.PublicKey;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A {@link Supplier} of public keys used for retrieval and verification of JSON Web Tokens_Jwts.
 *
 * Public keys are retrieved from the Auth Service and cached, based on the configured expiration time.  Fetches are
 * retried after the configured waits.
 */
public class PublicKeySupplier implements Supplier<List<PublicKey>> {

    /** Will not attempt to retry in the case of 4xx HttpExceptions/HttpErrors. */
    private static final Consumer<RuntimeException> HTTP_EXCEPTION_HANDLER = e -> {
        // Rethrows HttpExceptions with a status below 500, for example a 404. Returning normally,
        // for a 5xx or any other exception, lets the fetch be retried.
        if ((e instanceof HttpException) && (((HttpException) e).statusCode() < 500)) {
            throw e;
        }
    };

    private final long keyExpirationMilliseconds;
    private final RetrySupplier<List<PublicKey>> retrySupplier;

    private List<PublicKey> publicKeys;
    private long lastFetchTimestamp;


    /**
     * Constructor
     *
     * @param keyExpirationMilliseconds the number of milliseconds before public keys expire and must be refetched
     * @param retryWait milliseconds to wait after failed tries to refetch public keys
     */
    public PublicKeySupplier(long keyExpirationMilliseconds, List<Long> retryWait) {
        super();

        // Rejects anything under 1000 ms; the default of 60,000 ms passes.
        if (keyExpirationMilliseconds < 1000) {
            throw new IllegalArgumentException("Cannot fetch public keys more frequently than every 1000 milliseconds.");
        }
        this.keyExpirationMilliseconds = keyExpirationMilliseconds;

        this.retrySupplier = new RetrySupplier<>(
                // Fetch the certificates from the Auth Service...
                () -> AuthServiceClient.getCertificates().stream().map(certificate -> {
                    try {
                        // ...and extract the PublicKey from each...
                        return certificate.getPublicKey();
                    } catch (InvalidPublicKeyException e) {
                        // ...throwing in the off chance a public key is unable to be produced from the certificate.
                        throw new IllegalArgumentException(String.format("Error producing PublicKey from certificate: %s", certificate), e);
                    }
                })
                // ...collecting the List<PublicKeys> from the Stream<PublicKey>.
                .collect(Collectors.toList()),
                retryWait,
                "PublicKey",
                HTTP_EXCEPTION_HANDLER // Will automatically retry on anything except 4xx HttpExceptions...
        );

    }

    /**
     * Produces a list of public keys, retrieving the keys from the auth service (with retries) if the timer has expired.
     *
     * @return A list of public keys.
     * @throws HttpUnauthorized if the public keys could not be retrieved
     */
    @Override
    public List<PublicKey> get() {

        // lastFetchTimestamp starts at 0, but the null check below covers the first call.
        long elapsedMilliseconds = System.currentTimeMillis() - lastFetchTimestamp;

        // Refetch public keys when:
        //  - They've not been fetched yet
        //  - The expiration time has passed
        if (publicKeys == null || elapsedMilliseconds > keyExpirationMilliseconds) {
            // Update the List<PublicKey> from the supplied RetrySupplier (which possibly retried fetching the keys) and reset the fetch timer
            publicKeys = retrySupplier.get().orElseThrow(() -> new HttpUnauthorized("Failed to retrieve PublicKeys."));
            // The timestamp is reset only after a successful fetch. If a refetch fails, the old
            // keys stay expired and the next call tries again.
            lastFetchTimestamp = System.currentTimeMillis();
        }

        // The comparison is strict, so keys exactly keyExpirationMilliseconds old are still served
        // from the cache.
        return publicKeys;
    }
}
