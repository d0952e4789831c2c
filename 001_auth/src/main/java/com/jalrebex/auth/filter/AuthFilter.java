/*
 * Servlet filter that guards each HTTP request whose path needs auth. It first checks for a valid
 * access token. If the request visits a tenant, it then checks that the user may visit that
 * tenant. Finally it checks that the user's policy allows the HTTP method on the URI, mapped to a
 * Resource under the canonical prefix. Policies come from the auth service and are cached per
 * user, action, resource and visiting flag. Any exception during the checks is logged and written
 * as a JSON error response, and the rest of the filter chain is then skipped.
 */
package com.jalrebex.auth.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.Preconditions;
import com.jalrebex.auth.client.AuthServiceClient;
import com.jalrebex.auth.client.IWebApi;
import com.jalrebex.auth.client.Jwt;
import com.jalrebex.auth.client.Mapper;
import com.jalrebex.auth.constraint.Policy;
import com.jalrebex.auth.constraint.Resource;
import com.jalrebex.auth.dto.Action;
import com.jalrebex.auth.dto.Domain;
import com.jalrebex.auth.dto.ErrorResponse;
import com.jalrebex.auth.exception.HttpException;
import com.jalrebex.auth.exception.HttpForbidden;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.entity.ContentType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthFilter implements Filter {
  private static final Logger log = LogManager.getLogger(AuthFilter.class);

  /**
   * These keys are read by the Properties constructor. Their defaults are: enabled "true",
   * included paths "/", excluded paths DEFAULT_EXCLUDED, no prefixes and an empty canonical
   * prefix. The other constructor rejects an empty canonical prefix, so the canonical prefix must
   * always be set.
   */
  public static final String AUTH_BASE_URI = "uptake.auth.baseUri";
  public static final String ENABLED_KEY = "uptake.auth.enabled";
  public static final String INCLUDED_PATHS_KEY = "uptake.auth.includedPaths";
  public static final String EXCLUDED_PATHS_KEY = "uptake.auth.excludedPaths";
  public static final String PREFIXES_KEY = "uptake.auth.prefixes";
  public static final String CANONICAL_PREFIX_KEY = "uptake.auth.canonicalPrefix";

  /**
   * Entries are matched as prefixes, so "/health" also excludes "/health/ready" and
   * "/healthcheck".
   */
  protected static final String DEFAULT_EXCLUDED = "/api-docs,/swagger,"
      + "/info,/env,/autoconfig,/beans,/configprops,/dump,/mappings,/trace,/heapdump,/metrics,/health";

  private static final ObjectMapper OBJECT_MAPPER = Mapper.JSON.getObjectMapper();

  protected final boolean enabled;
  protected final List<String> includedPaths;
  protected final List<String> excludedPaths;
  protected final List<String> prefixes;
  protected final String canonicalPrefix;
  protected final Resource canonicalPrefixResource;
  /**
   * This field is not final because configurePolicyCache swaps in a new, empty cache, which drops
   * every cached policy.
   */
  protected Cache<PolicyKey, Policy> policyCache;

  /**
   * Constructs a filter using the provided properties object.
   *
   * @param properties auth-related properties; at minimum, must specify the Auth Service Base API URI and a canonical prefix for the service.
   */
  public AuthFilter(Properties properties) {
    // A missing base URI arrives as null and fails the blank check. Any enabled value other than
    // "true" (ignoring case) disables the filter. An empty included-paths value gives an empty
    // list, so no request requires auth.
    this(
        properties.getProperty(AUTH_BASE_URI),
        Boolean.valueOf(properties.getProperty(ENABLED_KEY, "true")),
        splitAndFilterProperty(properties.getProperty(INCLUDED_PATHS_KEY, "/")),
        splitAndFilterProperty(properties.getProperty(EXCLUDED_PATHS_KEY, DEFAULT_EXCLUDED)),
        splitAndFilterProperty(properties.getProperty(PREFIXES_KEY, "")),
        properties.getProperty(CANONICAL_PREFIX_KEY, "")
    );
  }

  /**
   * Constructs the Auth Filter with provided values.
   *
   * @param baseUri         Auth Service Base API URI
   * @param enabled         Whether or not the filter performs auth
   * @param includedPaths   Paths that required auth
   * @param excludedPaths   Paths that don't require auth (takes precedence over included)
   * @param prefixes        Path prefixes to remove before translating a URI to a Resource
   * @param canonicalPrefix The canonical prefix that all URIs are prefixed by
   */
  public AuthFilter(String baseUri,
                    Boolean enabled,
                    List<String> includedPaths,
                    List<String> excludedPaths,
                    List<String> prefixes,
                    String canonicalPrefix) {
    Preconditions.checkArgument(StringUtils.isNotBlank(baseUri), "baseUri must not be blank.");
    Preconditions.checkNotNull(enabled, "enabled must not be null.");
    Preconditions.checkNotNull(includedPaths, "includedPaths must not be null.");
    Preconditions.checkNotNull(excludedPaths, "excludedPaths must not be null.");
    Preconditions.checkNotNull(prefixes, "prefixes must not be null.");
    Preconditions.checkArgument(StringUtils.isNotBlank(canonicalPrefix), "canonicalPrefix must not be blank.");

    // This is a static call, so the client configuration is not held by this filter instance.
    AuthServiceClient.configure(baseUri, canonicalPrefix);

    this.enabled = enabled;
    this.includedPaths = includedPaths;
    this.excludedPaths = excludedPaths;
    this.prefixes = prefixes;
    this.canonicalPrefix = canonicalPrefix;
    canonicalPrefixResource = new Resource(canonicalPrefix);

    // By default the cache holds up to 1000 policies, and each expires 900 seconds after it is
    // stored.
    configurePolicyCache(1000, 15 * 60);
  }

  public static List<String> splitAndFilterProperty(String property) {
    // Entries are trimmed and empty ones dropped, so "/a, /b," yields "/a" and "/b".
    return Arrays.stream(property.split(",")).map(String::trim).filter(s -> !"".equals(s)).collect(Collectors.toList());
  }

  /**
   * Each policy expires expirationSeconds after it is written, so a policy change in the auth
   * service can take up to that long to take effect here. Once maxPolicies is exceeded, entries
   * are evicted.
   */
  public void configurePolicyCache(int maxPolicies, int expirationSeconds) {
    policyCache = Caffeine.newBuilder()
        .maximumSize(maxPolicies)
        .expireAfterWrite(expirationSeconds, TimeUnit.SECONDS)
        .build();
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {

    // Both casts sit outside the try, so a request or response that is not HTTP fails here and is
    // not rejected as JSON.
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;

    try {

      // Validate if request requires authentication/authorization.
      if (requiresAuthorization(httpRequest)) {
        // The order matters. The token is checked first, then the tenant visit, then the action on
        // the resource. The first check that throws skips the rest.
        validateAuthentication(httpRequest);
        validateTenantVisitation(httpRequest);
        validateAuthorization(httpRequest);
      }

    } catch (Exception exc) {

      // Any exception is caught here, not only HttpException. reject answers a non-HTTP exception
      // with 500.
      log.info(String.format("User not authorized to %s \"%s\" | %s.",
          httpRequest.getMethod(), httpRequest.getRequestURI(), exc.getMessage()));
      reject(exc, httpResponse);
      // Returning here keeps the chain from running after the error body has been written.
      return;

    }

    // Validation was successful, so continue with the next filter in the chain.
    chain.doFilter(request, response);
  }

  @Override
  public void destroy() {

  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {

  }

  /**
   * Matching is by prefix. With included paths ["/"] and the default exclusions, "/items/1" needs
   * auth but "/health/ready" does not. When the filter is disabled, no request needs auth.
   */
  protected boolean requiresAuthorization(HttpServletRequest request) {

    String uri = request.getRequestURI();
    String method = request.getMethod();
    log.trace("Validating request requires authorization: {} {}", method, uri);

    // [OPTIONS] requests never require authorization.
    return enabled && !method.equals("OPTIONS")
        && includedPaths.stream().anyMatch(uri::startsWith)
        && excludedPaths.stream().noneMatch(uri::startsWith);
  }

  protected void validateAuthentication(HttpServletRequest request) {
    log.trace("Validating authentication.");
    // The returned token is discarded; this call serves only as a check here.
    Jwt.getValidAccessToken(request);
  }

  protected void validateTenantVisitation(HttpServletRequest request) {
    log.trace("Validating Tenant visitation.");
    // When no visited tenant code is present, this check is skipped.
    AuthServiceClient.getVisitedTenantCode(request)
        .ifPresent(visitedTenantCode -> {
          log.debug(String.format("Validating authorization to visit Tenant \"%s\".", visitedTenantCode));

          // The policy is fetched as a non-visiting user for PUT on the tenant-visits root, then
          // checked for one code. For example, code "abc" is checked against
          // "/policy/tenant-visits/code/abc". Because the cache key holds no code, one cached
          // policy serves every code for that user.
          Policy policy = getPolicy(request, Action.PUT, new Resource("/policy/tenant-visits"), false);
          if (!policy.canDoUnconstrained(Action.PUT, new Resource("/policy/tenant-visits/code/" + visitedTenantCode))) {
            throw new HttpForbidden(String.format("User is not authorized to visit Tenant with code \"%s\".", visitedTenantCode));
          }
        });
  }

  protected void validateAuthorization(HttpServletRequest request) {

    // The HTTP method name is mapped directly to an Action by name.
    Action action = Action.valueOf(request.getMethod());
    Resource resource = mapToResource(request.getRequestURI());

    boolean isVisiting = AuthServiceClient.getVisitedTenantCode(request).isPresent();
    log.debug(String.format("Validating authorization to %s \"%s\"", action, resource)
        .concat(isVisiting ? " while visiting a Tenant." : "."));

    // The policy is fetched for the whole canonical prefix rather than for this resource. One
    // cache entry per user, action and visiting flag therefore serves every URI under the prefix,
    // and the specific resource is checked locally below.
    Policy policy = getPolicy(request, action, canonicalPrefixResource, isVisiting);

    // Throw exception if the policy is not applicable to action and resource.
    if (!policy.canDoUnconstrained(action, resource)) {
      throw new HttpForbidden(String.format("User is not authorized to %s \"%s\".", action, resource));
    }
  }

  /**
   * Only the first matching prefix is stripped, so the order of prefixes matters. Example: with
   * prefixes ["/api"] and canonical prefix "/svc", "/api/items/1" becomes "/items/1" and then
   * "/svc/items/1". A path such as "/svc/items" is kept as it is.
   */
  protected Resource mapToResource(String uri) {

    String path = uri;
    for (String prefix : prefixes) {
      if (path.startsWith(prefix)) {
        path = path.substring(prefix.length());
        break;
      }
    }

    // If the resource is already prefixed with the canonical prefix, return it, otherwise add the canonical prefix.
    return new Resource(path.startsWith(canonicalPrefix) ? path : (canonicalPrefix + path));
  }

  protected Policy getPolicy(HttpServletRequest request, Action action, Resource resource, boolean isVisiting) {
    // The token is read on every call, even when the cache already holds the policy, because the
    // user id in the key comes from it.
    Pair<String, Jwt> accessTokenPair = Jwt.getValidAccessTokenPair(request);
    PolicyKey key = new PolicyKey(accessTokenPair.getRight().getUserId(), action, resource, isVisiting);
    log.trace(String.format("Retrieving policy for %s.", key));

    // Caffeine computes a missing entry once per key while other callers for that key wait. The
    // policy fetched with the first caller's token is then reused for later requests until it
    // expires.
    return policyCache.get(key, fetchKey -> {
      log.trace(String.format("Fetching policy from Auth Service for %s.", fetchKey));
      IWebApi webApi = getWebApi(accessTokenPair.getLeft());
      // A visiting request asks for the visiting policy and any other request asks for the plain
      // user policy. Both ask for the single action in the key.
      return isVisiting
          ? webApi.getUserVisitingPolicy(fetchKey.getUserId(), Domain.HTTP, resource, Collections.singletonList(fetchKey.getAction()), Collections.emptyList())
          : webApi.getUserPolicy(fetchKey.getUserId(), Domain.HTTP, resource, Collections.singletonList(fetchKey.getAction()), Collections.emptyList());
    });
  }

  protected IWebApi getWebApi(String encodedAccessToken) {
    return new AuthServiceClient(encodedAccessToken).webApi();
  }

  protected void reject(Exception exception, HttpServletResponse response) throws IOException {

    // The exception's simple class name and message fill the error body, and the message is used
    // twice. For example, an HttpForbidden is written with status 403 and its class name
    // "HttpForbidden".
    ErrorResponse errorResponse = new ErrorResponse(exception.getClass().getSimpleName(),
        exception.getMessage(), exception.getMessage());

    // An exception that is not an HttpException has no status of its own, so it becomes 500.
    int statusCode = (exception instanceof HttpException) ? ((HttpException) exception).statusCode() : 500;
    response.setStatus(statusCode);
    response.setContentType(ContentType.APPLICATION_JSON.getMimeType());
    response.getWriter().write(OBJECT_MAPPER.writeValueAsString(errorResponse));
  }

  /**
   * All four fields take part in equality, so a visiting policy and a non-visiting policy for the
   * same user, action and resource are cached apart.
   */
  @Getter
  @EqualsAndHashCode
  @AllArgsConstructor
  @ToString
  private static class PolicyKey {
    private final UUID userId;
    private final Action action;
    private final Resource resource;
    private final boolean isVisiting;
  }

}
