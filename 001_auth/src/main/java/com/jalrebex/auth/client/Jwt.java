package com.jalrebex.auth.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrebex.auth.dto.Organization;
import com.jalrebex.auth.dto.User;
import com.jalrebex.auth.exception.HttpUnauthorized;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.RequiredTypeException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import lombok.Data;
import lombok.Value;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds the identity claims carried in an access token and converts between this object, signed
 * tokens and token responses.
 */
@Data
@Log4j2
public class Jwt {

    public static final String BEARER_TOKEN_PREFIX = "Bearer";
    public static final String ISSUER = "auth-service";

    /** The audience claim "aud" against which the Jwt token will be verified. */
    public static final String AUDIENCE = "uptake";

    /**
     * Keys are cached for 60,000 ms (1_000 * 60, one minute), and failed fetches are retried after
     * waits of 100, 400 and 1,000 ms.
     */
    private static Supplier<List<PublicKey>> publicKeySupplier = new PublicKeySupplier(
            1_000L * 60,
            Arrays.asList(100L, 400L, 1_000L)
    );

    /**
     * Allows for overriding of the default {@link PublicKeySupplier} used for retrieving certificates and instances
     * of {@link PublicKey} used for verification of the JSON Web Token_(JWT) signatures.
     *
     * @param publicKeySupplier a new {@link Supplier} of {@link List<PublicKey>}
     */
    public static void setPublicKeySupplier(Supplier<List<PublicKey>> publicKeySupplier) {
        // The field is static, so the replacement applies to every later verification in the JVM.
        Jwt.publicKeySupplier = publicKeySupplier;
    }

    private UUID userId;

    private UUID tenantId;

    private String tenantCode;

    private UUID organizationId;

    public static Jwt build(UUID userId, UUID tenantId, String tenantCode, UUID organizationId) {
        Jwt token = new Jwt();
        token.setUserId(userId);
        token.setTenantId(tenantId);
        token.setTenantCode(tenantCode);
        token.setOrganizationId(organizationId);

        return token;
    }

    public static Jwt build(User user, Organization userTenant) {

        return build(user.getId(), userTenant.getId(), userTenant.getCode(), user.getOrganizationId());
    }

    /**
     * For example "abc" becomes "Bearer abc"; a value that already starts with "Bearer " is
     * returned unchanged.
     */
    public static String getAccessTokenBearerHeader(String encodedAccessToken) {
        String prefix = "Bearer ";
        return encodedAccessToken.startsWith(prefix) ? encodedAccessToken : prefix + encodedAccessToken;
    }

    /**
     * Searches the cookies and headers of an HttpServletRequest and returns either the value of the "Authorization"
     * header or the value of the "Authorization" cookie.  It's possible to have both, so when multiple values are
     * found, a List is returned containing each such value.  In the case of the headers, if multiple values are present,
     * each header will be added to the result list.
     *
     * @param request the request to fetch headers from
     * @return the list of "Authorization" header or cookie values
     */
    static List<String> getAccessTokens(HttpServletRequest request) {

        // Cookie values are added before header values, so a valid cookie token is chosen over a
        // header token.
        List<String> accessTokens = new ArrayList<>();

        if (request.getCookies() != null) {
            accessTokens.addAll(
                    Arrays.stream(request.getCookies())
                    .filter(cookie -> cookie.getName().equals("Authorization"))
                    .map(Cookie::getValue)
                    .collect(Collectors.toList())
            );
        }


        // Every Authorization header is kept, not just the first one.
        Enumeration<String> headers = request.getHeaders("Authorization");

        if (headers != null) {
            accessTokens.addAll(Collections.list(headers));
        }

        return accessTokens;
    }

    /**
     * Searches an HttpServletRequest for access tokens and returns the decoded and validated access token, applying the
     * supplied BiFunction to obtain the returned object.  If multiple access tokens are present and the first (in
     * search order) one is invalid, the next is tried, etc.
     * @param request the HttpServletRequest from which to extract the access token
     * @param tokenMapper the BiFunction that produces the mapped value of the access token String and its decoded Jwt
     * @param <T> the type of mapped value produced by &lt;B&gt;tokenMapper&lt;B&gt;
     * @return the decoded, validated access token, mapped from its encoded String value, using &lt;B&gt;tokenMapper&lt;B&gt;
     */
    static <T> T getValidAccessTokenAs(HttpServletRequest request, BiFunction<String, Jwt, T> tokenMapper) {
        List<String> accessTokens = getAccessTokens(request);

        // No token at all gets its own message, separate from the case where every token is
        // invalid.
        if (accessTokens.isEmpty()) {
            throw new HttpUnauthorized("The request has no access token: it must have at least one in an Authorization cookie and/or Authorization header.");
        }

        // Only HttpUnauthorized moves on to the next token. It is caught around tokenMapper too,
        // so a mapper that throws it also skips the token. Any other exception stops the search.
        for (String encodedAccessToken : accessTokens) {
            try {
                Jwt jwtAccessToken = Jwt.decode(encodedAccessToken);
                return tokenMapper.apply(encodedAccessToken, jwtAccessToken);
            } catch (HttpUnauthorized e) {
                // keep on searching, any final exception will be thrown with a specific reason
                log.debug(String.format("Error validating access token: %s.", e.getMessage()));
            }
        }

        // Reached only when every token failed; the specific reasons are only logged at debug
        // level.
        throw new HttpUnauthorized("The request has at least one access token, but none are valid.");
    }

    /**
     * Searches an HttpServletRequest for access tokens and returns the pair!  The left was the encoded access token
     * string and the right was the decoded and validated access token.  If multiple access tokens are present and the
     * first (in search order) one is invalid, the next is tried, etc.
     *
     * @param request the HttpServletRequest from which to extract access tokens
     * @return a pair whose left was the encoded access token and whose right was the decoded and validated access token
     */
    public static Pair<String, Jwt> getValidAccessTokenPair(HttpServletRequest request) {
        return getValidAccessTokenAs(request, Pair::of);
    }

    /**
     * Searches an HttpServletRequest for access tokens and returns the first valid one appearing in the search order.
     * If multiple access tokens are present and the first (in search order) one is invalid, the next is tried,
     * etc.
     *
     * @param request the HttpServletRequest from which to extract access tokens
     * @return the first valid access tokens
     */
    public static String getValidAccessToken(HttpServletRequest request) {
        return getValidAccessTokenAs(request, (encodedAccessToken, jwtAccessToken) -> encodedAccessToken);
    }

    /**
     * Searches an HttpServletRequest for access tokens and returns decoded and validated version of the first valid one
     * appearing in the search order.  If multiple access tokens are present and the first (in search order) one
     * is invalid, the next is tried, etc.
     *
     * @param request the HttpServletRequest from which to extract access tokens
     * @return the decoded and validated version of the first valid access tokens
     */
    public static Jwt getValidAccessTokenJwt(HttpServletRequest request) {
        return getValidAccessTokenAs(request, (encodedAccessToken, jwtAccessToken) -> jwtAccessToken);
    }


    /**
     * @see #verifyAndExtractClaims(String)
     * @param encodedAccessToken an encoded JWT string
     * @return a Jwt parsed from the token claims
     */
    public static Jwt decode(String encodedAccessToken) {
        // Signature, expiry and audience are checked before any claim is read.
        Claims claims = verifyAndExtractClaims(encodedAccessToken);
        Jwt jwt = new Jwt();

        // All four claims are required. A missing one throws HttpUnauthorized naming the claim.
        jwt.setUserId(getUuidClaim(claims, "userId"));
        jwt.setTenantId(getUuidClaim(claims, "tenantId"));
        jwt.setTenantCode(getClaim(claims, "tenantCode"));
        jwt.setOrganizationId(getUuidClaim(claims, "organizationId"));

        return jwt;
    }

    /**
     * Loops through the configured {@link this#publicKeySupplier} configured to supply all configured public keys and
     * verifies the access tokens signature; returns the claims if the token is signed correctly, and throws a
     * {@link HttpUnauthorized} exception otherwise.
     *
     * The "aud" claim, that is, the token's "audience" is also verified to be {@link this#AUDIENCE}.
     *
     * @see JwtParser#isSigned(String)
     *
     * @param encodedAccessToken a possibly signed JWT access token
     * @return the signed access token's claims
     */
    public static Claims verifyAndExtractClaims(String encodedAccessToken) {
        // This exception will be thrown if the access token isn't signed by any of the certificates' public keys
        RuntimeException exception = new RuntimeException("No Public Keys configured!");
        // Keys are tried in order, and the first one that verifies wins. An empty list throws the
        // plain RuntimeException above.
        for (PublicKey publicKey : publicKeySupplier.get()) {
            try {
                // Attempt to verify the signature with this public key
                JwtParser parser = Jwts.parser().setSigningKey(publicKey);
                // Only SignatureException moves on to the next key. Malformed, expired or
                // wrong-audience tokens fail at once, because another key would not change the
                // result.
                return verifyAndExtractClaims(parser, encodedAccessToken, AUDIENCE);
            } catch (SignatureException e) {
                // Save exception in case none of the public keys verified the access token's signature
                exception = new HttpUnauthorized("The access token's signature is incorrect.", e);
            }
        }
        // None of the public keys verified the access token's signature: throw the exception saved above
        throw exception;

    }

    /**
     * Audience is passed in so the check can be run against a value other than AUDIENCE.
     */
    public static Claims verifyAndExtractClaims(JwtParser parser, String encodedAccessToken, String audience) {
        String tokenString = encodedAccessToken;

        // Removes a leading bearer prefix, as sent in Authorization headers, before the token is
        // parsed.
        if (tokenString.startsWith(BEARER_TOKEN_PREFIX)) {
            tokenString = tokenString.substring(BEARER_TOKEN_PREFIX.length());
        }

        // Rejects unsigned tokens outright, so an unsigned token with valid-looking claims is
        // never accepted.
        if (!parser.isSigned(tokenString)) {
            throw new HttpUnauthorized("The access token must be signed.");
        }

        Claims claims;
        try {
            claims = parser.parseClaimsJws(tokenString).getBody();
        } catch (MalformedJwtException e) {
            throw new HttpUnauthorized("The access token is malformed", e);
        } catch (ExpiredJwtException e) {
            throw new HttpUnauthorized("The access token has expired", e);
        } catch (UnsupportedJwtException e) {
            throw new HttpUnauthorized("The access token claims aren't JWS claims", e);
        }

        // Verify the token was intended to be used on *this* service:
        Object audienceClaim = claims.get("aud");
        // "aud" may be one string or a list. For example "uptake" becomes ["uptake"], and
        // ["uptake", "x"] is used as it is.
        @SuppressWarnings("unchecked") // The audience claim must be a List<String> or String
        List<String> audiences = (audienceClaim instanceof String ? Collections.singletonList((String) audienceClaim) : (List<String>) audienceClaim);
        if (!audiences.contains(audience)) {
            throw new HttpUnauthorized(String.format("The access token's audience is \"%s\" but must be \"%s\".",
                    audienceClaim, audience));
        }

        return claims;
    }

    private static UUID getUuidClaim(Claims claims, String claimName) {
        try {
            // A claim that is present but not a string throws RequiredTypeException from getClaim,
            // which is reported here as not a valid UUID.
            return UUID.fromString(getClaim(claims, claimName));
        } catch (RequiredTypeException e) {
            throw new HttpUnauthorized(String.format("Claim \"%s\" is not a valid UUID.", claimName), e);
        }
    }

    private static String getClaim(Claims claims, String claimName) {
        // A claim that is missing or null is reported as not found.
        return Optional.ofNullable(claims.get(claimName, String.class))
                .orElseThrow(() -> new HttpUnauthorized(String.format("Claim \"%s\" not found in access token.", claimName)));
    }

    public String encode(int expirationSeconds, String issuer, PrivateKey privateKey) {

        // The UUIDs are serialized as strings, which is the form decode reads back with
        // getUuidClaim.
        Map<String, Object> claims = new HashMap<>();
        claims.put("userId", userId);
        claims.put("tenantId", tenantId);
        claims.put("tenantCode", tenantCode);
        claims.put("organizationId", organizationId);

        // For example, an expirationSeconds of 3600 gives an "exp" one hour after the current
        // time.
        Date expiration = Date.from(Instant.now().plus(expirationSeconds, ChronoUnit.SECONDS));

        // setClaims replaces the whole claim map, so the standard claims below must be set after
        // it or they would be lost. userId must be non-null for the subject.
        return Jwts.builder()
                .setClaims(claims)
                .setSubject(userId.toString())
                .setExpiration(expiration)
                .setIssuer(issuer)
                .setAudience(AUDIENCE)
                .signWith(SignatureAlgorithm.RS256, privateKey)
                .compact();

    }

    public Jwt.Response response(int expirationSeconds, String issuer, PrivateKey privateKey) {

        // expiresIn repeats the same seconds used for "exp", and token_type is "Bearer".
        return new Response(encode(expirationSeconds, issuer, privateKey), expirationSeconds, BEARER_TOKEN_PREFIX);
    }

    /**
     * Serialized with the snake_case field names used by OAuth 2.0 token responses.
     */
    @Value
    public static final class Response {

        @JsonProperty("access_token")
        private final String accessToken;

        @JsonProperty("expires_in")
        private final int expiresIn;

        @JsonProperty("token_type")
        private final String tokenType;

    }
}
