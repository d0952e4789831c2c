/*
 * Stand-in for the Auth Service, an outside server that cannot be had here. It is not the real
 * service: a small in-memory HTTP server answering the paths that AuthServiceClient and WebApi call,
 * minting its tokens with the project's own Jwt and compiling policies with its own PolicyCompiler.
 * Start: java com.jalrebex.stubs.AuthServiceStub [port]   (default 8081, or AUTH_STUB_PORT)
 */
package com.jalrebex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrebex.auth.client.Jwt;
import com.jalrebex.auth.client.Mapper;
import com.jalrebex.auth.constraint.PolicyCompiler;
import com.jalrebex.auth.dto.ErrorResponse;
import com.jalrebex.auth.dto.LockStatus;
import com.jalrebex.auth.dto.Organization;
import com.jalrebex.auth.dto.Permission;
import com.jalrebex.auth.dto.Secret;
import com.jalrebex.auth.dto.User;
import com.jalrebex.auth.exception.HttpException;
import com.jalrebex.auth.exception.HttpNotFound;
import com.jalrebex.auth.exception.HttpUnauthorized;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class AuthServiceStub {
    private static final ObjectMapper MAPPER = Mapper.JSON.getObjectMapper();
    private static final int TOKEN_SECONDS = 3600;
    private static final String KEY_ID = "auth-service-stub";

    private final HttpServer server;
    private final KeyPair keyPair;
    /** Every resource, as JSON, by its path, e.g. "/v1/users/<id>". */
    private final Map<String, JsonNode> resources = new TreeMap<>();
    /** Links made by a body-less PUT, e.g. "/v1/users/<id>/roles" to the paths of the linked roles. */
    private final Map<String, Set<String>> links = new HashMap<>();
    private final Map<UUID, String> secrets = new HashMap<>();
    /** The tenant of each user. */
    private final Map<UUID, UUID> userTenants = new HashMap<>();
    /** Scripts by organization or tenant code. */
    private final Map<String, String> scripts = new HashMap<>();

    private AuthServiceStub(int port) throws IOException, NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static AuthServiceStub start(int port) throws IOException, NoSuchAlgorithmException {
        AuthServiceStub stub = new AuthServiceStub(port);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : Optional.ofNullable(System.getenv("AUTH_STUB_PORT")).orElse("8081"));
        AuthServiceStub stub = start(port);
        System.out.println("Auth Service stand-in listening on http://localhost:" + stub.port());
    }

    /** One parsed request. */
    private static final class Request {
        final String method;
        final List<String> segments;
        final Map<String, String> query = new HashMap<>();
        final String body;
        final String authorization;
        Jwt caller;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            segments = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
            }
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
        }

        String path() {
            return "/" + String.join("/", segments);
        }

        String segment(int index) {
            return index < segments.size() ? segments.get(index) : null;
        }
    }

    /** An answer: status, content type and body (null for none). */
    private static final class Answer {
        final int status;
        final String contentType;
        final String body;

        Answer(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer json(Object value) throws IOException {
            return new Answer(200, "application/json", MAPPER.writeValueAsString(value));
        }

        static Answer noContent() {
            return new Answer(204, null, null);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                answer = route(request);
            }
        } catch (HttpException e) {
            answer = error(e.statusCode(), e);
        } catch (IllegalArgumentException e) {
            answer = error(400, e);
        } catch (RuntimeException e) {
            answer = error(500, e);
        }
        byte[] bytes = answer.body == null ? new byte[0] : answer.body.getBytes(StandardCharsets.UTF_8);
        if (answer.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        }
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Answer error(int status, Exception e) throws IOException {
        return new Answer(status, "application/json", MAPPER.writeValueAsString(
                new ErrorResponse(e.getClass().getSimpleName(), e.getMessage(), e.getMessage())));
    }

    private Answer route(Request request) throws IOException {
        String path = request.path();
        String method = request.method;
        if ("/health".equals(path)) {
            return Answer.json(Map.of("status", "UP"));
        }
        if ("/v1/certs".equals(path)) {
            return Answer.json(Map.of("keys", List.of(jwk())));
        }
        if ("/v1/token".equals(path)) {
            return "POST".equals(method) ? debugToken(request) : exchangeToken(request);
        }
        if ("/v1/access_token".equals(path)) {
            Secret secret = MAPPER.readValue(request.body, Secret.class);
            return tokenAnswer(checkSecret(secret.getId() != null ? secret.getId()
                    : findUser(secret.getTenantCode(), secret.getUserCode()).getId(), secret.getSecret()));
        }
        if ("/v1/oauth2/token".equals(path)) {
            return oauth2Token(request);
        }

        request.caller = verify(request.authorization);
        request.segments.replaceAll(segment -> "current".equals(segment) ? currentId(request) : segment);
        path = request.path();
        String collection = request.segment(1);
        String third = request.segment(2);

        if ("users".equals(collection) && "pep_syncs".equals(third)) {
            return page(request, childrenMatching(p -> p.matches("/v1/users/[^/]+/pep_syncs/" + request.segment(3))));
        }
        if ("users".equals(collection) && request.segments.size() == 4) {
            switch (request.segment(3)) {
                case "secret":
                    get("/v1/users/" + third);
                    secrets.put(UUID.fromString(third), MAPPER.readValue(request.body, Secret.class).getSecret());
                    return Answer.noContent();
                case "reset_secret":
                    // The temporary secret replaces the user's secret, so the user signs in with it
                    get("/v1/users/" + third);
                    String tempSecret = UUID.randomUUID().toString();
                    secrets.put(UUID.fromString(third), tempSecret);
                    return Answer.json(Map.of("tempSecret", tempSecret,
                            "tempSecretExpiresAt", Instant.now().plusSeconds(TOKEN_SECONDS).toString()));
                case "unlock":
                    return lock(third, LockStatus.UNLOCKED);
                case "disable":
                    return lock(third, LockStatus.DISABLED);
                case "attributes":
                    return namespaces(path);
                default:
            }
        }
        if ("users".equals(collection) && "policy".equals(request.segment(3))) {
            return policy(request);
        }
        if ("users".equals(collection) && "permissions".equals(request.segment(3))) {
            return page(request, permissionsOf(UUID.fromString(third), request));
        }
        if ("users".equals(collection) && "code".equals(third)) {
            return Answer.json(findUser(request.caller.getTenantCode(), request.segment(3)));
        }
        if (("organizations".equals(collection) || "roles".equals(collection))
                && ("code".equals(third) || "name".equals(third)) && request.segments.size() == 4) {
            return Answer.json(findOne("/v1/" + collection, third, request.segment(3)));
        }
        if ("organizations".equals(collection) && request.segments.size() >= 4) {
            switch (request.segment(3)) {
                case "attributes":
                    if (request.segments.size() == 4) {
                        return namespaces(path);
                    }
                    break;
                case "parent_organization":
                    ((ObjectNode) get("/v1/organizations/" + third)).put("parentId", request.segment(4));
                    return Answer.noContent();
                case "organizations":
                    return page(request, descendantOrganizations(third));
                case "ancestor_organizations":
                    return page(request, ancestorOrganizations(third));
                case "users":
                    return page(request, childrenMatching(p -> p.matches("/v1/users/[^/]+")
                            && third.equals(resources.get(p).path("organizationId").asText())));
                default:
            }
        }
        if ("roles".equals(collection) && "users".equals(request.segment(3))) {
            return page(request, childrenMatching(p -> p.matches("/v1/users/[^/]+")
                    && links.getOrDefault(p + "/roles", Set.of()).contains("/v1/roles/" + third)));
        }
        if ("roles".equals(collection) && "ancestor_roles".equals(request.segment(3))) {
            return page(request, childrenMatching(p -> p.matches("/v1/roles/[^/]+")
                    && linked(p + "/roles").contains("/v1/roles/" + third)));
        }
        if ("roles".equals(collection) && "roles".equals(request.segment(3)) && request.segments.size() == 4) {
            return page(request, new ArrayList<>(linked(path)));
        }
        if ("roles".equals(collection) && "permissions".equals(request.segment(3)) && "POST".equals(method)) {
            Permission permission = MAPPER.readValue(request.body, Permission.class);
            if (permission.getId() == null) {
                permission.setId(UUID.randomUUID());
            }
            permission.setRoleId(UUID.fromString(third));
            permission.validate();
            resources.put(path + "/" + permission.getId(), MAPPER.valueToTree(permission));
            return Answer.json(permission);
        }
        if ("permissions".equals(collection)) {
            return permissionHolders(request);
        }
        if ("impersonations".equals(collection)) {
            User user = findUser(request.caller.getTenantCode(), request.segment(3));
            return Answer.json(Map.of("access_token", mint(user.getId()).getAccessToken()));
        }
        if ("scripts".equals(collection)) {
            if (!"true".equals(request.query.get("dryRun"))) {
                scripts.put("tenants".equals(third) ? request.caller.getTenantCode() : request.segment(4), request.body);
            }
            return Answer.noContent();
        }
        if ("tenants".equals(collection)) {
            return tenants(request);
        }
        return generic(request, path);
    }

    /** PUT stores, GET returns, DELETE removes; GET of a collection answers a Page; a body-less PUT links. */
    private Answer generic(Request request, String path) throws IOException {
        switch (request.method) {
            case "PUT":
                if (request.body.isEmpty()) {
                    String target = linkTarget(path);
                    get(target);
                    links.computeIfAbsent(linkOwner(path), key -> new LinkedHashSet<>()).add(target);
                } else {
                    JsonNode body = MAPPER.readTree(request.body);
                    resources.put(path, body);
                    if (path.matches("/v1/users/[^/]+")) {
                        userTenants.putIfAbsent(UUID.fromString(request.segment(2)), request.caller.getTenantId());
                    }
                }
                return Answer.noContent();
            case "DELETE":
                if (links.getOrDefault(linkOwner(path), new HashSet<>()).remove(linkTarget(path))) {
                    return Answer.noContent();
                }
                get(path);
                resources.keySet().removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
                links.keySet().removeIf(p -> p.startsWith(path + "/"));
                return Answer.noContent();
            case "GET":
                if (resources.containsKey(path)) {
                    return Answer.json(resources.get(path));
                }
                if (links.containsKey(path)) {
                    return page(request, new ArrayList<>(links.get(path)));
                }
                List<String> children = childrenMatching(p -> p.startsWith(path + "/") && p.indexOf('/', path.length() + 1) < 0);
                if (children.isEmpty() && !path.matches("/v1/[^/]+|.*/(roles|permissions)")) {
                    throw new HttpNotFound("No resource at " + path);
                }
                return page(request, children);
            default:
                throw new HttpNotFound("No route for " + request.method + " " + path);
        }
    }

    /** The owner of a link path, e.g. "/v1/users/<id>/roles" for "/v1/users/<id>/roles/<roleId>". */
    private static String linkOwner(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    /** The linked resource of a link path, e.g. "/v1/roles/<roleId>" for "/v1/users/<id>/roles/<roleId>". */
    private static String linkTarget(String path) {
        String owner = linkOwner(path);
        return "/v1/" + owner.substring(owner.lastIndexOf('/') + 1) + path.substring(path.lastIndexOf('/'));
    }

    // Tokens

    private Answer debugToken(Request request) throws IOException {
        JsonNode credentials = MAPPER.readTree(request.body);
        String tenantCode = credentials.path("tenantCode").asText();
        String userCode = credentials.path("userCode").asText();
        Organization tenant = findOrganization(tenantCode).orElseGet(() -> {
            Organization created = Organization.builder().id(UUID.randomUUID()).code(tenantCode).name(tenantCode).build();
            resources.put("/v1/organizations/" + created.getId(), MAPPER.valueToTree(created));
            resources.put("/v1/tenants/" + created.getId(), MAPPER.valueToTree(created));
            return created;
        });
        User user = findUserIn(tenant.getId(), userCode).orElseGet(() -> {
            User created = User.builder().id(UUID.randomUUID()).code(userCode).organizationId(tenant.getId())
                    .lockStatus(LockStatus.UNLOCKED).build();
            resources.put("/v1/users/" + created.getId(), MAPPER.valueToTree(created));
            userTenants.put(created.getId(), tenant.getId());
            return created;
        });
        return tokenAnswer(user.getId());
    }

    private Answer exchangeToken(Request request) throws IOException {
        return tokenAnswer(verify(request.authorization).getUserId());
    }

    private Answer oauth2Token(Request request) throws IOException {
        if (request.authorization == null || !request.authorization.startsWith("Basic ")) {
            throw new HttpUnauthorized("A Basic authorization header is required.");
        }
        String[] client = new String(Base64.getDecoder().decode(request.authorization.substring(6)), StandardCharsets.UTF_8)
                .split(":", 2);
        UUID clientId = checkSecret(oauth2User(client[0]).getId(), client.length > 1 ? client[1] : "");
        switch (request.query.getOrDefault("grant_type", "")) {
            case "client_credentials":
                return tokenAnswer(clientId);
            case "password":
                return tokenAnswer(checkSecret(oauth2User(request.query.get("username")).getId(), request.query.get("password")));
            default:
                throw new IllegalArgumentException("Unsupported grant_type " + request.query.get("grant_type"));
        }
    }

    /** "tenantCode|userCode", as Secret.toOAuth2Id writes it. */
    private User oauth2User(String oauth2Id) {
        String[] codes = String.valueOf(oauth2Id).split("\\|", 2);
        if (codes.length != 2) {
            throw new HttpUnauthorized("Malformed OAuth2 id " + oauth2Id);
        }
        return findUser(codes[0], codes[1]);
    }

    private UUID checkSecret(UUID userId, String secret) {
        if (secret == null || !secret.equals(secrets.get(userId))) {
            throw new HttpUnauthorized("Invalid secret.");
        }
        return userId;
    }

    private Answer tokenAnswer(UUID userId) throws IOException {
        return Answer.json(mint(userId));
    }

    private Jwt.Response mint(UUID userId) {
        User user = MAPPER.convertValue(get("/v1/users/" + userId), User.class);
        Organization tenant = MAPPER.convertValue(get("/v1/organizations/" + userTenants.get(userId)), Organization.class);
        return Jwt.build(user, tenant).response(TOKEN_SECONDS, Jwt.ISSUER, keyPair.getPrivate());
    }

    /** The caller's token, verified with this stand-in's key; no valid token answers 401. */
    private Jwt verify(String authorization) {
        if (authorization == null) {
            throw new HttpUnauthorized("The request has no access token.");
        }
        String token = authorization.replaceFirst("^Bearer\\s*", "");
        Claims claims;
        try {
            claims = Jwt.verifyAndExtractClaims(Jwts.parser().setSigningKey(keyPair.getPublic()), token, Jwt.AUDIENCE);
        } catch (HttpUnauthorized e) {
            throw e;
        } catch (RuntimeException e) {
            throw new HttpUnauthorized("The access token is not valid: " + e.getMessage(), e);
        }
        return Jwt.build(UUID.fromString(claims.get("userId", String.class)), UUID.fromString(claims.get("tenantId", String.class)),
                claims.get("tenantCode", String.class), UUID.fromString(claims.get("organizationId", String.class)));
    }

    private Map<String, Object> jwk() {
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        return Map.of("kid", KEY_ID, "kty", "RSA", "alg", "RS256", "use", "sig",
                "n", base64Url(publicKey.getModulus()), "e", base64Url(publicKey.getPublicExponent()));
    }

    private static String base64Url(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0 && bytes.length > 1) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // Lookups

    private String currentId(Request request) {
        switch (request.segment(1)) {
            case "users":
                return request.caller.getUserId().toString();
            case "organizations":
                return request.caller.getOrganizationId().toString();
            default:
                return request.caller.getTenantId().toString();
        }
    }

    private JsonNode get(String path) {
        JsonNode node = resources.get(path);
        if (node == null) {
            throw new HttpNotFound("No resource at " + path);
        }
        return node;
    }

    private List<String> childrenMatching(Predicate<String> predicate) {
        return resources.keySet().stream().filter(predicate).collect(Collectors.toList());
    }

    private JsonNode findOne(String collection, String field, String value) {
        return childrenMatching(p -> p.matches(collection + "/[^/]+") && value.equals(resources.get(p).path(field).asText()))
                .stream().findFirst().map(resources::get)
                .orElseThrow(() -> new HttpNotFound(String.format("No %s with %s %s", collection, field, value)));
    }

    private Optional<Organization> findOrganization(String code) {
        return childrenMatching(p -> p.matches("/v1/tenants/[^/]+") && code.equals(resources.get(p).path("code").asText()))
                .stream().findFirst().map(p -> MAPPER.convertValue(resources.get(p), Organization.class));
    }

    private Optional<User> findUserIn(UUID tenantId, String code) {
        return childrenMatching(p -> p.matches("/v1/users/[^/]+") && code.equals(resources.get(p).path("code").asText())
                && tenantId.equals(userTenants.get(UUID.fromString(p.substring("/v1/users/".length())))))
                .stream().findFirst().map(p -> MAPPER.convertValue(resources.get(p), User.class));
    }

    private User findUser(String tenantCode, String code) {
        return findOrganization(String.valueOf(tenantCode)).flatMap(tenant -> findUserIn(tenant.getId(), String.valueOf(code)))
                .orElseThrow(() -> new HttpNotFound(String.format("No user %s in tenant %s", code, tenantCode)));
    }

    private Set<String> linked(String owner) {
        return links.getOrDefault(owner, Set.of());
    }

    private Answer lock(String userId, LockStatus status) {
        ((ObjectNode) get("/v1/users/" + userId)).put("lockStatus", status.name());
        return Answer.noContent();
    }

    private Answer namespaces(String attributesPath) throws IOException {
        Map<String, JsonNode> result = new TreeMap<>();
        String prefix = attributesPath + "/namespace/";
        childrenMatching(p -> p.startsWith(prefix)).forEach(p -> result.put(p.substring(prefix.length()), resources.get(p)));
        return Answer.json(result);
    }

    private List<String> descendantOrganizations(String organizationId) {
        List<String> result = new ArrayList<>();
        childrenMatching(p -> p.matches("/v1/organizations/[^/]+") && organizationId.equals(resources.get(p).path("parentId").asText()))
                .forEach(child -> {
                    result.add(child);
                    result.addAll(descendantOrganizations(child.substring("/v1/organizations/".length())));
                });
        return result;
    }

    private List<String> ancestorOrganizations(String organizationId) {
        List<String> result = new ArrayList<>();
        for (String parent = get("/v1/organizations/" + organizationId).path("parentId").asText(null); parent != null;
             parent = get("/v1/organizations/" + parent).path("parentId").asText(null)) {
            result.add("/v1/organizations/" + parent);
        }
        return result;
    }

    /** The user's roles and, through the role hierarchy, their child roles. */
    private Set<String> rolesOf(UUID userId) {
        Set<String> roles = new LinkedHashSet<>();
        List<String> pending = new ArrayList<>(linked("/v1/users/" + userId + "/roles"));
        while (!pending.isEmpty()) {
            String role = pending.remove(0);
            if (roles.add(role)) {
                pending.addAll(linked(role + "/roles"));
            }
        }
        return roles;
    }

    private List<Permission> permissions(Set<String> roles, String domain, Request request) {
        Set<String> actions = request.query.containsKey("filter[actions]")
                ? new HashSet<>(Arrays.asList(request.query.get("filter[actions]").split(","))) : null;
        return roles.stream()
                .flatMap(role -> childrenMatching(p -> p.startsWith(role + "/permissions/")).stream())
                .map(p -> MAPPER.convertValue(resources.get(p), Permission.class))
                .filter(permission -> permission.getDomain().name().equals(domain))
                .filter(permission -> actions == null || actions.contains(permission.getAction().name()))
                .collect(Collectors.toList());
    }

    private List<String> permissionsOf(UUID userId, Request request) {
        return permissions(rolesOf(userId), request.segment(5), request).stream()
                .map(permission -> "/v1/roles/" + permission.getRoleId() + "/permissions/" + permission.getId())
                .collect(Collectors.toList());
    }

    private Answer policy(Request request) throws IOException {
        List<Permission> permissions = permissions(rolesOf(UUID.fromString(request.segment(2))), request.segment(5), request);
        return Answer.json(new PolicyCompiler(permissions).compile());
    }

    /** GET /v1/permissions/domain/{domain}/roles or /users: who holds permissions for the asked actions. */
    private Answer permissionHolders(Request request) throws IOException {
        List<String> roles = childrenMatching(p -> p.matches("/v1/roles/[^/]+")
                && !permissions(Set.of(p), request.segment(3), request).isEmpty());
        if ("roles".equals(request.segment(4))) {
            return page(request, roles);
        }
        return page(request, childrenMatching(p -> p.matches("/v1/users/[^/]+")
                && roles.stream().anyMatch(rolesOf(UUID.fromString(p.substring("/v1/users/".length())))::contains)));
    }

    private Answer tenants(Request request) throws IOException {
        String path = request.path();
        if ("script".equals(request.segment(request.segments.size() - 1))) {
            String code = "code".equals(request.segment(2)) ? request.segment(3)
                    : get("/v1/organizations/" + request.segment(2)).path("code").asText();
            return new Answer(200, "application/x-seal", scripts.getOrDefault(code, ""));
        }
        if ("PUT".equals(request.method)) {
            resources.put(path, MAPPER.readTree(request.body));
            resources.put("/v1/organizations/" + request.segment(2), MAPPER.readTree(request.body));
            return Answer.noContent();
        }
        if ("DELETE".equals(request.method)) {
            get(path);
            resources.remove(path);
            resources.remove("/v1/organizations/" + request.segment(2));
            return Answer.noContent();
        }
        String userCode = request.query.get("filter[hasUserCode]");
        return page(request, childrenMatching(p -> p.matches("/v1/tenants/[^/]+") && (userCode == null
                || findUserIn(UUID.fromString(p.substring("/v1/tenants/".length())), userCode).isPresent())));
    }

    /** A Page of the resources at the given paths, after the "filter[xStartsWith]" query filters. */
    private Answer page(Request request, List<String> paths) throws IOException {
        List<JsonNode> items = paths.stream().map(resources::get).filter(node -> node != null)
                .filter(node -> request.query.entrySet().stream()
                        .filter(e -> e.getKey().matches("filter\\[\\w+StartsWith]"))
                        .allMatch(e -> node.path(e.getKey().substring(7, e.getKey().length() - 11)).asText().startsWith(e.getValue())))
                .collect(Collectors.toList());
        int page = Integer.parseInt(request.query.getOrDefault("page", "0"));
        int size = Integer.parseInt(request.query.getOrDefault("size", "1000"));
        ArrayNode content = MAPPER.createArrayNode();
        items.stream().skip((long) page * size).limit(size).forEach(content::add);
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("content", content);
        answer.put("page", page).put("size", size).put("totalElements", items.size());
        return Answer.json(answer);
    }
}
