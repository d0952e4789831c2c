package com.jalrebex.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrebex.auth.client.AuthServiceClient;
import com.jalrebex.auth.client.Jwt;
import com.jalrebex.auth.client.KeyUtils;
import com.jalrebex.auth.client.PublicKeySupplier;
import com.jalrebex.auth.client.RetrySupplier;
import com.jalrebex.auth.exception.HttpException;
import com.jalrebex.auth.exception.HttpUnauthorized;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class TokenTest {
    private static final UUID USER = UUID.randomUUID();
    private static final UUID TENANT = UUID.randomUUID();
    private static final UUID ORGANIZATION = UUID.randomUUID();
    private static PrivateKey privateKey;

    @BeforeAll
    static void keysFromPem() {
        Pair<BCRSAPrivateCrtKey, BCRSAPublicKey> keys = KeyUtils.getPrivatePublicKeyFromPem("test-private-key.pem");
        privateKey = keys.getLeft();
        PublicKey publicKey = keys.getRight();
        Jwt.setPublicKeySupplier(() -> List.of(publicKey));
    }

    private static String token(int expirationSeconds) {
        return Jwt.build(USER, TENANT, "acme", ORGANIZATION).encode(expirationSeconds, Jwt.ISSUER, privateKey);
    }

    @Nested
    class Verification {
        @Test
        void aMintedTokenDecodesToItsClaims() {
            Jwt.Response response = Jwt.build(USER, TENANT, "acme", ORGANIZATION).response(60, Jwt.ISSUER, privateKey);

            Jwt jwt = Jwt.decode(Jwt.getAccessTokenBearerHeader(response.getAccessToken()));

            assertThat(jwt).isEqualTo(Jwt.build(USER, TENANT, "acme", ORGANIZATION));
            assertThat(new AuthServiceClient(response.getAccessToken()).tokenExpirationMillis()).isBetween(50_000L, 60_000L);
            assertThat(new AuthServiceClient(token(-5)).tokenExpirationMillis()).isBetween(-10_000L, -5_000L);
        }

        @Test
        void wrongSignatureExpiryAudienceAndMissingClaimsAreRefused() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            String otherSigner = Jwt.build(USER, TENANT, "acme", ORGANIZATION).encode(60, Jwt.ISSUER, generator.generateKeyPair().getPrivate());
            String otherAudience = Jwts.builder().claim("userId", USER.toString()).setAudience("elsewhere")
                    .setExpiration(Date.from(Instant.now().plusSeconds(60))).signWith(SignatureAlgorithm.RS256, privateKey).compact();
            String noTenantCode = Jwt.build(USER, TENANT, null, ORGANIZATION).encode(60, Jwt.ISSUER, privateKey);

            assertThatThrownBy(() -> Jwt.decode(otherSigner)).isInstanceOf(HttpUnauthorized.class).hasMessageContaining("signature");
            assertThatThrownBy(() -> Jwt.decode(token(-5))).isInstanceOf(HttpUnauthorized.class).hasMessageContaining("expired");
            assertThatThrownBy(() -> Jwt.decode(otherAudience)).isInstanceOf(HttpUnauthorized.class).hasMessageContaining("audience");
            assertThatThrownBy(() -> Jwt.decode(noTenantCode)).isInstanceOf(HttpUnauthorized.class).hasMessageContaining("tenantCode");
            assertThatThrownBy(() -> Jwt.decode("not-a-token")).isInstanceOf(HttpUnauthorized.class);
            String badKey = Base64.getEncoder().encodeToString(
                    "-----BEGIN PRIVATE KEY-----\nAAAAAAAA\n-----END PRIVATE KEY-----\n".getBytes(StandardCharsets.UTF_8));
            assertThatThrownBy(() -> KeyUtils.getPrivatePublicKey(badKey)).isInstanceOf(IllegalArgumentException.class)
                    .hasMessageNotContaining(badKey);
        }

        @Test
        void theFirstValidTokenOfARequestsCookiesAndHeadersIsTaken() {
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.setCookies(new Cookie("Authorization", token(-5)));
            request.addHeader("Authorization", "Bearer " + token(60));

            assertThat(Jwt.getValidAccessTokenJwt(request).getUserId()).isEqualTo(USER);
            assertThat(Jwt.getValidAccessTokenPair(request).getLeft()).startsWith("Bearer ");

            MockHttpServletRequest expiredOnly = new MockHttpServletRequest();
            expiredOnly.setCookies(new Cookie("Authorization", token(-5)));
            assertThatThrownBy(() -> Jwt.getValidAccessToken(expiredOnly)).hasMessageContaining("none are valid");
            assertThatThrownBy(() -> Jwt.getValidAccessToken(new MockHttpServletRequest())).hasMessageContaining("no access token");
        }
    }

    @Nested
    class Retries {
        @Test
        void retrySupplierRetriesUntilItGetsAValueOrTheHandlerRefuses() {
            AtomicInteger calls = new AtomicInteger();
            RetrySupplier<String> flaky = new RetrySupplier<>(() -> {
                if (calls.incrementAndGet() < 3) {
                    throw new IllegalStateException("not yet");
                }
                return "value";
            }, List.of(0L, 0L), "value", e -> { });
            assertThat(flaky.get()).contains("value");
            assertThat(calls).hasValue(3);

            calls.set(0);
            RetrySupplier<String> refusing = new RetrySupplier<>(() -> {
                calls.incrementAndGet();
                throw new IllegalStateException("never");
            }, List.of(0L, 0L), "value", e -> {
                throw e;
            });
            assertThat(refusing.get()).isEmpty();
            assertThat(calls).hasValue(1);
            assertThatThrownBy(() -> new RetrySupplier<>(() -> "x", List.of(-1L), "x", e -> { }))
                    .isInstanceOf(IllegalArgumentException.class);
        }

        @Test
        void publicKeysAreRefetchedAfterServerErrorsButNotAfterClientErrors() throws Exception {
            AtomicInteger requests = new AtomicInteger();
            Map<String, Integer> status = new java.util.HashMap<>(Map.of("status", 503));
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/v1/certs", exchange -> {
                requests.incrementAndGet();
                exchange.sendResponseHeaders(status.get("status"), -1);
                exchange.close();
            });
            server.start();
            try {
                AuthServiceClient.configure("localhost:" + server.getAddress().getPort(), "test");
                assertThatThrownBy(() -> new PublicKeySupplier(1_000, List.of(0L, 0L)).get())
                        .isInstanceOf(HttpUnauthorized.class);
                assertThat(requests).hasValue(3);

                requests.set(0);
                status.put("status", 404);
                assertThatThrownBy(() -> new PublicKeySupplier(1_000, List.of(0L, 0L)).get())
                        .isInstanceOf(HttpException.class);
                assertThat(requests).hasValue(1);
                assertThatThrownBy(() -> new PublicKeySupplier(999, List.of())).isInstanceOf(IllegalArgumentException.class);
            } finally {
                server.stop(0);
            }
        }
    }
}
