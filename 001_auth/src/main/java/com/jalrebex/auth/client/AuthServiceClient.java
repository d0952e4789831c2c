package com.jalrebex.auth.client;

import com.auth0.jwk.Jwk;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.jalrebex.auth.dto.DebugUserCredentials;
import com.jalrebex.auth.dto.OAuthGrantType;
import com.jalrebex.auth.dto.Secret;
import com.jalrebex.auth.exception.HttpUnauthorized;
import io.jsonwebtoken.ExpiredJwtException;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides access to the Auth0 services for obtaining JWT's with Permission Administration and Token Introspection
 * capability.
 */
public class AuthServiceClient {
    private static final Logger log = LogManager.getLogger(AuthServiceClient.class);

    public static final String SERVICE_NAME_HEADER = "X-AuthClient-Service-Name";
    public static final String VERSION_HEADER = "X-AuthClient-Version";
    public static final String VISITED_TENANT_HEADER_CODE = "X-AuthClient-Visited-Tenant-Code";
    /**
     * Jackson type token that keeps the generic type at runtime; the certs response is read as an
     * object whose "keys" member is a list of key objects held as maps.
     */
    private static final TypeReference<Map<String, List<Map<String, Object>>>> TYPE_REF_CERT_LIST =
            new TypeReference<Map<String, List<Map<String, Object>>>>() {};
    private static final String AUTHENTICATION_BASE = "/v1";
    private static final String OAUTH2_BASE = AUTHENTICATION_BASE + "/oauth2";
    /**
     * Static settings shared by every instance and static call; they are assigned only by
     * configure().
     */
    private static String authBaseUri;
    private static Map<String, String> headers = new HashMap<>();
    private static String contentType;
    private static String accept;
    private static boolean configured = false;
    /**
     * Holds the result of Jwt.getAccessTokenBearerHeader, not the token string as passed in.
     */
    private final String encodedAccessToken;
    /**
     * Null when no tenant is being visited.
     */
    private final String visitedTenantCode;
    private PolicyAdministration webApi;
    private UserIdentity userIdentity;


    public AuthServiceClient(String encodedAccessToken, String visitedTenantCode) {
        this.encodedAccessToken = Jwt.getAccessTokenBearerHeader(encodedAccessToken);
        this.visitedTenantCode = visitedTenantCode;
    }

    public AuthServiceClient(String encodedAccessToken) {
        this(encodedAccessToken, null);
    }

    /**
     * A request without the visited-tenant header yields a null tenant code.
     */
    public AuthServiceClient(HttpServletRequest request) {
        this(Jwt.getValidAccessToken(request), getVisitedTenantCode(request).orElse(null));
    }

    /**
     * This method exists for backwards compatibility. Use {@link #webApi()} for new implementations.
     */
    @Deprecated
    public IPolicyAdministration policyAdministration() {
        // Created on first use and then reused, so webApi(), policyAdministration() and
        // userIdentity() all share one instance per client.
        if (webApi == null) {
            webApi = new PolicyAdministration(authBaseUri, contentType, accept, headers, encodedAccessToken,
                    visitedTenantCode);
        }
        return webApi;
    }

    /**
     * Get methods for administration of users, organizations, roles, and permissions within the calling client's scope.
     * @return Instance of an implementation of IWebApi
     */
    public IWebApi webApi() {
        return policyAdministration();
    }

    /**
     * Get information about the currently authenticated user.
     * @return Instance of an implementation of IUserIdentity
     */
    public IUserIdentity userIdentity() {
        if (userIdentity == null) {
            // Built over the same web API instance and token as this client.
            userIdentity = new UserIdentity(webApi(), encodedAccessToken, visitedTenantCode);
        }
        return userIdentity;
    }

    /**
     * Fetches expiration time from the JWT and calculates the amount of time remaining in milliseconds.
     * @return amount of time in milliseconds between now and the expiration of this authentication client's access token.
     */
    public long tokenExpirationMillis() {
        // Claims are verified again on every call. The result is negative once the token has
        // expired; an expiry 90 seconds from now gives 90000.
        Date expiration;
        try {
            expiration = Jwt.verifyAndExtractClaims(encodedAccessToken).getExpiration();
        } catch (HttpUnauthorized e) {
            // An expired token is refused after its signature was verified, and the refusal holds its claims
            if (!(e.getCause() instanceof ExpiredJwtException)) {
                throw e;
            }
            expiration = ((ExpiredJwtException) e.getCause()).getClaims().getExpiration();
        }
        return Duration.between(Instant.now(), expiration.toInstant()).toMillis();
    }

    /**
     * Configure the Auth Service client.
     *
     * @param authBaseUri the base URI of the Auth Service
     * @param clientName name of the client being served (used primarily for support troubleshooting)
     * @param contentType the content type for communication with the Auth Service
     * @param accept the accepted content type for the response
     * @throws IllegalArgumentException if authBaseUri or clientName are blank, or contentType or accept are unsupported
     */
    public static void configure(String authBaseUri, String clientName, String contentType, String accept) {
        // All checks run before any static field changes, so a rejected call leaves the previous
        // configuration in place.
        Preconditions.checkArgument(StringUtils.isNotBlank(authBaseUri), "authBaseUri must not be blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(clientName), "clientName must not be blank.");
        Preconditions.checkArgument(Mapper.supports(contentType), "Unsupported ContentType MIME type \"%s\".", contentType);
        Preconditions.checkArgument(Mapper.supports(accept), "Unsupported Accept MIME type \"%s\".", accept);

        // Setup headers
        headers.put(SERVICE_NAME_HEADER, clientName);
        // Becomes "development" when the jar manifest carries no implementation version.
        headers.put(VERSION_HEADER, getVersion());

        // Setup base service uri
        String baseUri = authBaseUri;
        if (!baseUri.startsWith("http://") && !baseUri.startsWith("https://")) {
            baseUri = "http://" + baseUri;
        }
        // Request paths start with "/", so one trailing slash is dropped to avoid "//". Only a
        // single slash is removed.
        if (baseUri.endsWith("/")) {
            baseUri = baseUri.substring(0, baseUri.length() - 1);
        }
        AuthServiceClient.authBaseUri = baseUri;

        // Setup content types
        AuthServiceClient.contentType = contentType;
        AuthServiceClient.accept = accept;
        // Set last, after every field has been assigned.
        configured = true;
    }

    /**
     * Configure the Auth Service client with default content types (JSON).
     *
     * @param authBaseUri the base URI of the Auth Service
     * @param clientName name of the client being served (used primarily for support troubleshooting)
     */
    public static void configure(String authBaseUri, String clientName) {
        configure(
                authBaseUri,
                clientName,
                ContentType.APPLICATION_JSON.getMimeType(),
                ContentType.APPLICATION_JSON.getMimeType()
        );
    }

    /**
     * Sends the credentials as the POST body to /v1/token, with no authorization value.
     */
    public static String getAccessToken(DebugUserCredentials userCredentials) {
        validateConfiguration();

        Jwt.Response authorizationResponse = new RestRequest(RestRequest.HttpMethod.POST, authBaseUri, null, headers)
                .body(userCredentials)
                .path(AUTHENTICATION_BASE + "/token")
                .requestForType(Jwt.Response.class);
        return authorizationResponse.getAccessToken();
    }

    /**
     * Requests an access token using an Auth0 access token.
     *
     * @param auth0AccessToken an Auth0 access token
     * @return access token to be used against other services
     */
    public static String getAccessToken(String auth0AccessToken) {
        validateConfiguration();

        // The Auth0 token is passed as the authorization value of a GET to /v1/token.
        Jwt.Response authorizationResponse = new RestRequest(RestRequest.HttpMethod.GET, authBaseUri,
                auth0AccessToken, headers)
                .path(AUTHENTICATION_BASE + "/token")
                .requestForType(Jwt.Response.class);
        return authorizationResponse.getAccessToken();
    }

    /**
     * Gets an access token for applications and services.
     *
     * @param secret Authentication object identifying the program requesting an access token
     * @return access token to be used against other services
     */
    public static String getAccessToken(Secret secret) {
        validateConfiguration();

        // The secret travels in the body here, unlike the OAuth grants, which put it in a Basic
        // header.
        Jwt.Response authorizationResponse = new RestRequest(RestRequest.HttpMethod.POST, authBaseUri,
                null, headers)
                .body(secret)
                .path(AUTHENTICATION_BASE + "/access_token")
                .requestForType(Jwt.Response.class);
        return authorizationResponse.getAccessToken();
    }

    /**
     * Requests an access token using the OAuth 2.0 Client Credentials Grant.
     *
     * @param clientSecret Authentication object identifying the client program requesting an access token.
     * @return access token to be used against other services
     */
    public static String clientCredentialsGrant(Secret clientSecret) {
        validateConfiguration();

        // Client credentials go in a Basic authorization header, and the grant type is sent as a
        // lowercase parameter.
        Jwt.Response authorizationResponse = new RestRequest(RestRequest.HttpMethod.POST, authBaseUri,
                clientSecret.toBasicAuthorizationHeader(), headers)
                .path(OAUTH2_BASE + "/token")
                .parameter("grant_type", OAuthGrantType.CLIENT_CREDENTIALS.toLowerCase())
                .requestForType(Jwt.Response.class);
        return authorizationResponse.getAccessToken();
    }

    /**
     * Requests an access token using the OAuth 2.0 Resource Owner Password Credentials Grant.
     *
     * @param resourceOwnerSecret Authentication object identifying the resource owner requesting an access token.
     * @param clientSecret Authentication object identifying the client program requesting an access token.
     * @return access token to be used against other services
     */
    public static String resourceOwnerPasswordCredentialsGrant(Secret resourceOwnerSecret, Secret clientSecret) {
        validateConfiguration();

        // The client authenticates through the Basic header. The resource owner's id and secret go
        // as username and password parameters.
        Jwt.Response authorizationResponse = new RestRequest(RestRequest.HttpMethod.POST, authBaseUri,
                clientSecret.toBasicAuthorizationHeader(), headers)
                .path(OAUTH2_BASE + "/token")
                .parameter("grant_type", OAuthGrantType.PASSWORD.toLowerCase())
                .parameter("username", resourceOwnerSecret.toOAuth2Id())
                .parameter("password", resourceOwnerSecret.getSecret())
                .requestForType(Jwt.Response.class);
        return authorizationResponse.getAccessToken();
    }

    /**
     * Retrieves the public keys used to verify that access tokens were signed by the Auth Service.
     */
    public static List<Jwk> getCertificates() {
        validateConfiguration();

        // Call the authentication service and return a list of keys
        Map<String, List<Map<String, Object>>> map = new RestRequest(RestRequest.HttpMethod.GET, authBaseUri, null, headers)
                .path(AUTHENTICATION_BASE + "/certs")
                .requestForType(TYPE_REF_CERT_LIST);

        // An empty "keys" list gives an empty result. A response without "keys" makes get return
        // null, and the stream call then throws NullPointerException.
        return map.get("keys").stream()
                .map(KeyUtils::fromValues)
                .collect(Collectors.toList());
    }

    private static void validateConfiguration() {
        // Fails with IllegalArgumentException from Preconditions rather than
        // IllegalStateException.
        Preconditions.checkArgument(configured, "AuthServiceClient.configure() must be called before first use.");
    }

    /**
     * Retrieves version string for the current build of the client. Reads the implementation version number from the
     * "Implementation-Version" entry in the jar manifest.
     *
     * @return implementation version number of Auth client.
     */
    public static String getVersion() {
        String version = AuthServiceClient.class.getPackage().getImplementationVersion();
        // The manifest entry is absent when classes are not loaded from a packaged jar.
        return version == null ? "development" : version;
    }

    /**
     * Reads an optional HTTP header indicating the tenant code for which the user is visiting/requesting a policy.
     *
     * @param request incoming Servlet request
     * @return code of the tenant to which the user has navigated, or empty if not found
     */
    public static Optional<String> getVisitedTenantCode(HttpServletRequest request) {
        // Empty when the header is missing.
        return Optional.ofNullable(request.getHeader(VISITED_TENANT_HEADER_CODE));
    }
}
