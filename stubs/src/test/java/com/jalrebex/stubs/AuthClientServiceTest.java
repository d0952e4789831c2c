package com.jalrebex.stubs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrebex.auth.client.AuthServiceClient;
import com.jalrebex.auth.client.IUserIdentity;
import com.jalrebex.auth.client.IWebApi;
import com.jalrebex.auth.client.Jwt;
import com.jalrebex.auth.client.RestRequest;
import com.jalrebex.auth.client.query.OrganizationParams;
import com.jalrebex.auth.client.query.UserParams;
import com.jalrebex.auth.constraint.Policy;
import com.jalrebex.auth.constraint.Resource;
import com.jalrebex.auth.dto.Action;
import com.jalrebex.auth.dto.Attributes;
import com.jalrebex.auth.dto.DebugUserCredentials;
import com.jalrebex.auth.dto.Domain;
import com.jalrebex.auth.dto.LockStatus;
import com.jalrebex.auth.dto.Organization;
import com.jalrebex.auth.dto.Permission;
import com.jalrebex.auth.dto.Role;
import com.jalrebex.auth.dto.Secret;
import com.jalrebex.auth.dto.User;
import com.jalrebex.auth.dto.UserPepSync;
import com.jalrebex.auth.dto.pagination.Pageable;
import com.jalrebex.auth.exception.HttpException;
import com.jalrebex.auth.filter.AuthFilter;
import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The auth client's service calls, against the Auth Service stand-in.
 */
class AuthClientServiceTest {
    private static final Pageable ALL = new Pageable();
    private static AuthServiceStub stub;
    private static String baseUri;

    @BeforeAll
    static void startStub() throws Exception {
        stub = AuthServiceStub.start(0);
        baseUri = "http://localhost:" + stub.port();
        AuthServiceClient.configure(baseUri, "auth-client-test");
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    private static String token(String userCode, String tenantCode) {
        return AuthServiceClient.getAccessToken(DebugUserCredentials.build(userCode, tenantCode));
    }

    private static IWebApi webApi(String userCode, String tenantCode) {
        return new AuthServiceClient(token(userCode, tenantCode)).webApi();
    }

    private static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    @Nested
    class Tokens {
        @Test
        void everyTokenRouteAnswersATokenOfTheUserAndAWrongSecretIsRefused() {
            String tenant = unique("tenant");
            String debugToken = token("svc", tenant);
            Jwt debug = Jwt.decode(debugToken);
            IWebApi webApi = new AuthServiceClient(debugToken).webApi();
            assertThat(webApi.putUserSecret(Secret.build(debug.getUserId(), "s3cret"))).isTrue();

            assertThat(Jwt.decode(AuthServiceClient.getAccessToken(debugToken)).getUserId()).isEqualTo(debug.getUserId());
            assertThat(Jwt.decode(AuthServiceClient.getAccessToken(Secret.build(debug.getUserId(), "s3cret"))).getTenantCode())
                    .isEqualTo(tenant);
            Secret client = Secret.build("svc", tenant, "s3cret");
            assertThat(Jwt.decode(AuthServiceClient.clientCredentialsGrant(client)).getUserId()).isEqualTo(debug.getUserId());
            Jwt owner = Jwt.decode(token("owner", tenant));
            webApi.putUserSecret(Secret.build(owner.getUserId(), "owner-secret"));
            assertThat(Jwt.decode(AuthServiceClient.resourceOwnerPasswordCredentialsGrant(
                    Secret.build("owner", tenant, "owner-secret"), client)).getUserId()).isEqualTo(owner.getUserId());

            assertThatThrownBy(() -> AuthServiceClient.getAccessToken(Secret.build(debug.getUserId(), "wrong")))
                    .isInstanceOf(HttpException.class).hasMessage("Invalid secret.")
                    .satisfies(e -> assertThat(((HttpException) e).statusCode()).isEqualTo(401));
            assertThatThrownBy(() -> new AuthServiceClient("not-a-token").webApi().getCurrentUser())
                    .satisfies(e -> assertThat(((HttpException) e).statusCode()).isEqualTo(401));
        }
    }

    @Test
    void identityReadsTheTokenAndResolvesAVisitedTenant() {
        String home = unique("home");
        String visited = unique("visited");
        Jwt visitedTenant = Jwt.decode(token("host", visited));
        String encoded = token("traveller", home);

        IUserIdentity identity = new AuthServiceClient(encoded, visited).userIdentity();
        IUserIdentity atHome = new AuthServiceClient(encoded).userIdentity();

        assertThat(identity.getUserTenantId()).isEqualTo(visitedTenant.getTenantId());
        assertThat(identity.getUserRealTenantId()).isEqualTo(Jwt.decode(encoded).getTenantId());
        assertThat(identity.isVisiting()).isTrue();
        assertThat(atHome.isVisiting()).isFalse();
        assertThat(atHome.getUserId()).isEqualTo(Jwt.decode(encoded).getUserId());
    }

    @Test
    void usersAreStoredReadListedLockedAndDeleted() {
        String tenant = unique("users");
        IWebApi webApi = webApi("admin", tenant);
        Organization organization = webApi.getCurrentUserOrganization();
        User user = User.builder().id(UUID.randomUUID()).code("bob").organizationId(organization.getId()).email("bob@x").build();

        assertThat(webApi.putUser(user)).isTrue();
        assertThat(webApi.getUser(user.getId())).isEqualTo(user);
        assertThat(webApi.getUserByCode("bob").getId()).isEqualTo(user.getId());
        assertThat(webApi.getCurrentUser().getCode()).isEqualTo("admin");
        assertThat(webApi.getUsers(UserParams.builder().codeStartsWith("bo").build(), ALL, null).getContent())
                .containsExactly(user);
        assertThat(webApi.getOrganizationUsers(organization.getId(), new UserParams(), ALL, null).getContent())
                .extracting(User::getCode).containsExactlyInAnyOrder("admin", "bob");
        webApi.postDisableUser(user);
        assertThat(webApi.getUser(user.getId()).getLockStatus()).isEqualTo(LockStatus.DISABLED);
        webApi.postUnlockUser(user);
        assertThat(webApi.getUser(user.getId()).getLockStatus()).isEqualTo(LockStatus.UNLOCKED);
        String tempSecret = webApi.getUserTempSecret(user.getId()).getTempSecret();
        assertThat(Jwt.decode(AuthServiceClient.getAccessToken(Secret.build(user.getId(), tempSecret))).getUserId())
                .isEqualTo(user.getId());
        assertThatThrownBy(() -> webApi.getUser(user.getId().toString())).isInstanceOf(IllegalArgumentException.class);

        webApi.deleteUser(user.getId());
        assertThatThrownBy(() -> webApi.getUser(user.getId()))
                .satisfies(e -> assertThat(((HttpException) e).statusCode()).isEqualTo(404));
        assertThatThrownBy(() -> webApi.getUserTempSecret(user.getId()))
                .satisfies(e -> assertThat(((HttpException) e).statusCode()).isEqualTo(404));
        assertThatThrownBy(() -> webApi.putUserSecret(Secret.build(user.getId(), "s3cret")))
                .satisfies(e -> assertThat(((HttpException) e).statusCode()).isEqualTo(404));
    }

    @Test
    void rolesFormAHierarchyAndCarryPermissions() {
        IWebApi webApi = webApi("admin", unique("roles"));
        Role parent = Role.builder().id(UUID.randomUUID()).name(unique("parent")).build();
        Role child = Role.builder().id(UUID.randomUUID()).name(unique("child")).build();
        webApi.putRole(parent);
        webApi.putRole(child);
        webApi.putRoleChild(parent.getId(), child.getId());
        UUID userId = webApi.getCurrentUser().getId();
        webApi.putUserRole(userId, parent.getId());
        Permission permission = webApi.postRolePermission(child.getId(),
                Permission.buildHttpPermission("/service/items", Action.GET));

        assertThat(webApi.getRoleByName(parent.getName())).isEqualTo(parent);
        assertThat(webApi.getRole(child.getId())).isEqualTo(child);
        assertThat(webApi.getRoleDescendants(parent.getId(), 1, ALL).getContent()).containsExactly(child);
        assertThat(webApi.getRoleAncestors(child.getId(), 1, ALL).getContent()).containsExactly(parent);
        assertThat(webApi.getCurrentUserRoles(null, null, ALL).getContent()).containsExactly(parent);
        assertThat(webApi.getRoleUsers(parent.getId(), null, null, null, ALL).getContent()).extracting(User::getId).containsExactly(userId);
        assertThat(webApi.getRoles(null, parent.getName().substring(0, 6), ALL).getContent()).contains(parent).doesNotContain(child);
        assertThat(permission.getRoleId()).isEqualTo(child.getId());
        assertThat(webApi.getRolePermissions(child.getId(), ALL).getContent()).containsExactly(permission);
        assertThat(webApi.getCurrentUserPermissions(Domain.HTTP, null, List.of(Action.GET), null, ALL).getContent())
                .containsExactly(permission);
        assertThat(webApi.getPermissionRoles(Domain.HTTP, new Resource("/service/items"), List.of(Action.GET), ALL).getContent())
                .contains(child);
        assertThat(webApi.getPermissionsUsers(Domain.HTTP, new Resource("/service/items"), List.of(Action.GET), ALL).getContent())
                .extracting(User::getId).contains(userId);

        webApi.deleteRolePermission(child.getId(), permission.getId());
        webApi.deleteUserRole(userId, parent.getId());
        webApi.deleteRoleChild(parent.getId(), child.getId());
        assertThat(webApi.getRolePermissions(child.getId(), ALL).getContent()).isEmpty();
        assertThat(webApi.getCurrentUserRoles(null, null, ALL).getContent()).isEmpty();
        assertThat(webApi.getRoleDescendants(parent.getId(), 1, ALL).getContent()).isEmpty();
    }

    private static IWebApi userWithPermissions(String userCode, String tenant, Permission... permissions) {
        IWebApi webApi = webApi(userCode, tenant);
        Role role = Role.builder().id(UUID.randomUUID()).name(unique("role")).build();
        webApi.putRole(role);
        webApi.putUserRole(webApi.getCurrentUser().getId(), role.getId());
        for (Permission permission : permissions) {
            webApi.postRolePermission(role.getId(), permission);
        }
        return webApi;
    }

    @Test
    void policiesAllowWhatTheUsersRolesPermit() {
        IWebApi webApi = userWithPermissions("reader", unique("policy"),
                Permission.buildHttpPermission("/service/items", Action.GET),
                Permission.buildHttpPermission("/service/orders", Action.PUT));

        Policy policy = webApi.getUserPolicy(webApi.getCurrentUser().getId(), Domain.HTTP, new Resource("/service"), List.of(Action.GET), null);
        Policy current = webApi.getCurrentUserPolicy(Domain.HTTP, null, null, null);

        assertThat(policy.canDoUnconstrained(Action.GET, new Resource("/service/items/1"))).isTrue();
        assertThat(policy.canDoUnconstrained(Action.GET, new Resource("/service/other"))).isFalse();
        assertThat(policy.canDoUnconstrained(Action.PUT, new Resource("/service/orders"))).isFalse();
        assertThat(current.canDoUnconstrained(Action.PUT, new Resource("/service/orders"))).isTrue();
        assertThat(webApi.getCurrentUserVisitingPolicy(Domain.HTTP, null, List.of(Action.GET), null)).isEqualTo(policy);
        assertThat(webApi.getUserVisitingPolicy(webApi.getCurrentUser().getId(), Domain.Tabular, null, null, null)
                .getPolicyMap()).isEmpty();
    }

    @Test
    void attributesAreKeptByNamespace() {
        IWebApi webApi = webApi("admin", unique("attributes"));
        UUID userId = webApi.getCurrentUser().getId();
        UUID organizationId = webApi.getCurrentUserOrganization().getId();
        Attributes attributes = new Attributes(Map.of("theme", "dark"));

        assertThat(webApi.putUserAttributesForNamespace(userId, "ui", attributes)).isTrue();
        assertThat(webApi.putOrganizationAttributesForNamespace(organizationId, "core", attributes)).isTrue();

        assertThat(webApi.getCurrentUserAttributesForNamespace("ui")).isEqualTo(attributes);
        assertThat(webApi.getUserAttributes(userId)).containsOnlyKeys("ui").extractingByKey("ui").isInstanceOf(Attributes.class);
        assertThat(webApi.getCurrentOrganizationAttributesForNamespace("core")).isEqualTo(attributes);
        assertThat(webApi.getCurrentOrganizationAttributes()).containsOnlyKeys("core").extractingByKey("core")
                .isInstanceOf(Attributes.class);
        webApi.deleteUserAttributesForNamespace(userId, "ui");
        webApi.deleteOrganizationAttributesForNamespace(organizationId, "core");
        assertThat(webApi.getCurrentUserAttributes()).isEmpty();
        assertThat(webApi.getOrganizationAttributes(organizationId)).isEmpty();
    }

    @Test
    void pepSyncsAreStoredListedAndDeleted() {
        IWebApi webApi = webApi("admin", unique("pep"));
        UUID userId = webApi.getCurrentUser().getId();
        String pep = unique("pep");
        UserPepSync sync = UserPepSync.build(userId, pep, StringUtils.repeat("a", 64));

        assertThat(webApi.putUserPepSync(sync)).isTrue();

        assertThat(webApi.getUserPepSync(userId, pep)).isEqualTo(sync);
        assertThat(webApi.getUserPepSyncs(pep, null, ALL).getContent()).containsExactly(sync);
        webApi.deleteUserPepSync(userId, pep);
        assertThat(webApi.getUserPepSyncs(pep, true, ALL).getContent()).isEmpty();
    }

    @Test
    void organizationsAreStoredFoundByCodeAndNameAndNested() {
        IWebApi webApi = webApi("admin", unique("orgs"));
        Organization parent = Organization.builder().id(UUID.randomUUID()).code(unique("p")).name(unique("Parent")).build();
        Organization child = Organization.builder().id(UUID.randomUUID()).code(unique("c")).name(unique("Child")).build();
        webApi.putOrganization(parent);
        webApi.putOrganization(child);

        webApi.setOrganizationParent(child.getId(), parent.getId());

        assertThat(webApi.getOrganization(parent.getId())).isEqualTo(parent);
        assertThat(webApi.getOrganizationByCode(child.getCode()).getParentId()).isEqualTo(parent.getId());
        assertThat(webApi.getOrganizationByName(parent.getName()).getId()).isEqualTo(parent.getId());
        assertThat(webApi.getOrganizationDescendants(parent.getId(), null, ALL).getContent()).extracting(Organization::getId)
                .containsExactly(child.getId());
        assertThat(webApi.getOrganizationAncestors(child.getId(), null, ALL).getContent()).containsExactly(parent);
        assertThat(webApi.getOrganizations(OrganizationParams.builder().codeStartsWith(parent.getCode()).build(), ALL, null)
                .getContent()).containsExactly(parent);
        webApi.deleteOrganization(child.getId());
        assertThatThrownBy(() -> webApi.getOrganization(child.getId())).isInstanceOf(HttpException.class);
    }

    @Test
    void tenantsScriptsAndImpersonation() {
        String tenantCode = unique("tenants");
        IWebApi webApi = webApi("admin", tenantCode);
        Jwt target = Jwt.decode(token("target", tenantCode));
        Organization tenant = Organization.builder().id(UUID.randomUUID()).code(unique("new")).name("New").build();

        assertThat(webApi.putTenant(tenant, "root@new")).isTrue();
        assertThat(webApi.getTenants(null, ALL).getContent()).contains(tenant);
        assertThat(webApi.getTenants("target", ALL).getContent()).extracting(Organization::getCode).containsExactly(tenantCode);
        webApi.postTenantScript("allow all", false);
        webApi.postScript("allow some", tenant.getCode(), false);
        assertThat(webApi.getTenantScript()).isEqualTo("allow all");
        assertThat(webApi.getTenantScriptByCode(tenant.getCode())).isEqualTo("allow some");
        assertThat(Jwt.decode(webApi.getUserImpersonationToken("target")).getUserId()).isEqualTo(target.getUserId());
        webApi.deleteTenant(tenant.getId());
        assertThat(webApi.getTenants(null, ALL).getContent()).doesNotContain(tenant);
    }

    @Test
    void theAuthServiceIsAvailableOnlyWhenItsHealthAnswers200() throws Exception {
        String token = token("health", unique("health"));
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertThat(new AuthServiceClient(token).webApi().checkAvailability()).isTrue();
        // Each request's client is closed with it, so repeated calls leave no connection open.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long openFiles = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 30; i++) {
            new AuthServiceClient(token).webApi().checkAvailability();
        }
        assertThat(os.getOpenFileDescriptorCount() - openFiles).isLessThan(10);
        assertThat(new RestRequest(RestRequest.HttpMethod.GET, baseUri, null).path("/health").requestForHeader("X-Absent")).isNull();
        try {
            AuthServiceClient.configure(baseUri + "/wrong-prefix", "auth-client-test");
            assertThat(new AuthServiceClient(token).webApi().checkAvailability()).isFalse();
            AuthServiceClient.configure("http://localhost:" + closedPort, "auth-client-test");
            assertThat(new AuthServiceClient(token).webApi().checkAvailability()).isFalse();
        } finally {
            AuthServiceClient.configure(baseUri, "auth-client-test");
        }
    }

    @Test
    void hierarchyCallsSendTheirDistanceAndANullDistanceSendsNone() throws Exception {
        List<String> queries = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] emptyPage = "{\"content\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, emptyPage.length);
            exchange.getResponseBody().write(emptyPage);
            exchange.close();
        });
        server.start();
        try {
            AuthServiceClient.configure("http://localhost:" + server.getAddress().getPort(), "auth-client-test");
            IWebApi webApi = new AuthServiceClient("token").webApi();
            webApi.getOrganizationDescendants(UUID.randomUUID(), null, ALL);
            webApi.getRoleAncestors(UUID.randomUUID(), null, ALL);
            webApi.getRoleUsers(UUID.randomUUID(), null, null, 2, ALL);

            assertThat(queries.subList(0, 2)).noneMatch(query -> query.contains("distance"));
            assertThat(queries.get(2)).contains("distance=2");
        } finally {
            server.stop(0);
            AuthServiceClient.configure(baseUri, "auth-client-test");
        }
    }

    @Test
    void authFilterPassesPermittedRequestsAndRejectsTheOthers() throws Exception {
        String tenant = unique("filter");
        String allowed = token("filtered", tenant);
        userWithPermissions("filtered", tenant, Permission.buildHttpPermission("/service/items", Action.GET));
        Properties properties = new Properties();
        properties.setProperty(AuthFilter.AUTH_BASE_URI, baseUri);
        properties.setProperty(AuthFilter.CANONICAL_PREFIX_KEY, "/service");
        properties.setProperty(AuthFilter.PREFIXES_KEY, "/api");
        properties.setProperty(AuthFilter.INCLUDED_PATHS_KEY, "/api, /admin");
        AuthFilter filter = new AuthFilter(properties);

        MockFilterChain passed = new MockFilterChain();
        filter.doFilter(request("GET", "/api/items/7", allowed), new MockHttpServletResponse(), passed);
        MockHttpServletResponse forbidden = new MockHttpServletResponse();
        filter.doFilter(request("DELETE", "/api/items/7", allowed), forbidden, new MockFilterChain());
        MockHttpServletResponse noToken = new MockHttpServletResponse();
        filter.doFilter(request("GET", "/api/items/7", null), noToken, new MockFilterChain());
        MockHttpServletResponse admin = new MockHttpServletResponse();
        filter.doFilter(request("DELETE", "/admin/users/7", null), admin, new MockFilterChain());
        MockFilterChain health = new MockFilterChain();
        filter.doFilter(request("GET", "/health", null), new MockHttpServletResponse(), health);

        assertThat(passed.getRequest()).isNotNull();
        assertThat(forbidden.getStatus()).isEqualTo(403);
        assertThat(forbidden.getContentAsString()).contains("\"type\":\"HttpForbidden\"");
        assertThat(noToken.getStatus()).isEqualTo(401);
        assertThat(admin.getStatus()).isEqualTo(401);
        assertThat(health.getRequest()).isNotNull();
    }

    private static MockHttpServletRequest request(String method, String uri, String token) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        if (token != null) {
            request.addHeader("Authorization", Jwt.getAccessTokenBearerHeader(token));
        }
        return request;
    }
}
