/*
 * Turns each call on the Authorization service client interface into one HTTP request and decodes
 * the reply. Each request starts from get(), post(), put() or delete(), which build a fresh
 * RestRequest. That request carries the base URI, encoded access token, shared header map and
 * default content and accept types fixed in the constructor. The calling method then adds a path
 * from the private path helpers, query parameters from the small parameter-map helpers, and an
 * optional page and body, and finally asks for a decoded type, a string or a status code.
 * Identifiers typed as Object must be a UUID or the literal "current", which validateUuidOrCurrent
 * checks before any request is built, and put methods that return boolean report true only for a
 * 204 status.
 */
package com.jalrebex.auth.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;
import com.jalrebex.auth.client.query.OrganizationParams;
import com.jalrebex.auth.client.query.UserParams;
import com.jalrebex.auth.constraint.Policy;
import com.jalrebex.auth.constraint.Resource;
import com.jalrebex.auth.dto.Action;
import com.jalrebex.auth.dto.Attributes;
import com.jalrebex.auth.dto.Domain;
import com.jalrebex.auth.dto.LockStatus;
import com.jalrebex.auth.dto.Organization;
import com.jalrebex.auth.dto.Permission;
import com.jalrebex.auth.dto.Role;
import com.jalrebex.auth.dto.Secret;
import com.jalrebex.auth.dto.TempSecret;
import com.jalrebex.auth.dto.User;
import com.jalrebex.auth.dto.UserPepSync;
import com.jalrebex.auth.dto.pagination.Page;
import com.jalrebex.auth.dto.pagination.Pageable;
import com.jalrebex.auth.exception.HttpException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access the REST API exposed by the Authorization service from Java
 */
public class WebApi implements IWebApi {

    private static final Logger log = LogManager.getLogger(WebApi.class);

    /**
     * Relative paths handed to RestRequest.path(); the base URI travels separately with every
     * request, so these hold only the versioned resource part, e.g. USERS_BASE_URI plus "/" plus
     * an id gives "/v1/users/<id>".
     */
    static final String ROLES_BASE_URI = "/v1/roles";
    static final String USERS_BASE_URI = "/v1/users";
    static final String ORGANIZATIONS_BASE_URI = "/v1/organizations";
    static final String TENANTS_BASE_URI = "/v1/tenants";
    static final String PERMISSIONS_BASE_URI = "/v1/permissions";
    static final String SCRIPTS_BASE_URI = "/v1/scripts";
    static final String IMPERSONATIONS_BASE_URI = "/v1/impersonations";
    static final String HEALTH_BASE_URI = "/health";

    /**
     * Literal accepted in place of a UUID by validateUuidOrCurrent and put into the path as is;
     * the getCurrent... methods pass it, so getCurrentUser requests "/v1/users/current".
     */
    static final String CURRENT = "current";

    /**
     * Anonymous TypeReference subclasses keep the generic element type at runtime despite erasure,
     * so Jackson can decode a JSON page into Page<User> rather than a page of plain maps; they
     * hold no state, so one shared instance per target type serves every call.
     */
    static final TypeReference<Page<User>> TYPE_REF_USER_PAGE = new TypeReference<Page<User>>() {};
    static final TypeReference<Page<Role>> TYPE_REF_ROLE_PAGE = new TypeReference<Page<Role>>() {};
    static final TypeReference<Page<Permission>> TYPE_REF_PERMISSION_PAGE = new TypeReference<Page<Permission>>() {};
    static final TypeReference<Page<Organization>> TYPE_REF_ORGANIZATION_PAGE = new TypeReference<Page<Organization>>() {};
    static final TypeReference<Map<String, String>> TYPE_REF_MAP = new TypeReference<Map<String, String>>() {};
    static final TypeReference<Map<String, Attributes>> TYPE_REF_ATTRIBUTES_MAP = new TypeReference<Map<String, Attributes>>() {};
    static final TypeReference<Page<UserPepSync>> TYPE_REF_USER_PEP_SYNC_PAGE = new TypeReference<Page<UserPepSync>>() {};

    /**
     * Fixed at construction and handed to every RestRequest built by get(), post(), put() and
     * delete(); contentType and accept are only defaults that single requests may override, as the
     * script methods do.
     */
    private final String authBaseUri;
    private final String contentType;
    private final String accept;
    private final String encodedAccessToken;
    /**
     * Private copy of the caller's headers plus the visited-tenant header when one was given; this
     * same map instance is passed to every request this client builds.
     */
    private final Map<String, String> headers;

    WebApi(final String authBaseUri,
           final String contentType,
           final String accept,
           final Map<String, String> headers,
           final String encodedAccessToken,
           final String visitedTenantCode) {
        this.authBaseUri = authBaseUri;
        this.contentType = contentType;
        this.accept = accept;
        this.encodedAccessToken = encodedAccessToken;
        // Copying keeps the put below from writing into the caller's map, and lets the caller pass
        // an immutable map.
        this.headers = new HashMap<>(headers);
        // With no visited tenant code the header is left out entirely rather than sent empty; if
        // the caller's headers already hold that key, the given code replaces it.
        if (visitedTenantCode != null) {
            this.headers.put(AuthServiceClient.VISITED_TENANT_HEADER_CODE, visitedTenantCode);
        }
    }

    /**
     * Starting point for every GET: a new RestRequest each time, preset with the base URI, token,
     * shared headers and the default content and accept types.
     */
    RestRequest get() {
        return new RestRequest(RestRequest.HttpMethod.GET, authBaseUri, encodedAccessToken, headers)
                .contentType(contentType)
                .accept(accept);
    }

    /**
     * Same presets as get(), with POST as the method.
     */
    RestRequest post() {
        return new RestRequest(RestRequest.HttpMethod.POST, authBaseUri, encodedAccessToken, headers)
                .contentType(contentType)
                .accept(accept);
    }

    /**
     * Same presets as get(), with PUT as the method.
     */
    RestRequest put() {
        return new RestRequest(RestRequest.HttpMethod.PUT, authBaseUri, encodedAccessToken, headers)
                .contentType(contentType)
                .accept(accept);
    }

    /**
     * Same presets as get(), with DELETE as the method.
     */
    RestRequest delete() {
        return new RestRequest(RestRequest.HttpMethod.DELETE, authBaseUri, encodedAccessToken, headers)
                .contentType(contentType)
                .accept(accept);
    }

    /*** Users ***/

    @Override
    public Page<User> getUsers(final UserParams userParams, final Pageable pageable, final String sort) {
        // Query order is the flattened UserParams map, then page parameters, then sort; null, ""
        // and whitespace-only sort values send no sort parameter.
        final RestRequest restRequest = get()
                .path(USERS_BASE_URI)
                .parameters(compositeQueryParameters(userParams))
                .pageParameters(pageable)
                .parameters(sortParameter(sort));
        return restRequest.requestForType(TYPE_REF_USER_PAGE);
    }

    @Override
    public User getUser(final Object userId) {
        // An empty "with" makes withParameter return an empty map, so no "with" query parameter is
        // sent.
        return getUser(userId, "");
    }

    @Override
    public User getUser(final Object userId, final String with) {
        // Throws IllegalArgumentException before any request is built when userId is null, any
        // String other than "current" (even one holding a UUID's text), or any other type.
        validateUuidOrCurrent(userId, "userId");
        return get()
                .path(usersPath(userId))
                .parameters(withParameter(with))
                .requestForType(User.class);
    }

    @Override
    public User getCurrentUser() {
        // Passes the validating overload, giving GET "/v1/users/current" with no "with" parameter.
        return getUser(CURRENT);
    }

    @Override
    public User getUserByCode(final String code) {
        // Delegates with an empty "with", which withParameter turns into no parameter.
        return getUserByCode(code, "");
    }

    @Override
    public User getUserByCode(final String code, final String with) {
        // The code is placed into the path as given and is not validated; a null code would put
        // the text "null" into the path through string concatenation.
        return get()
                .path(USERS_BASE_URI + "/code/" + code)
                .parameters(withParameter(with))
                .requestForType(User.class);
    }

    @Override
    public boolean putUser(final User user) {
        // Only an exact 204 returns true, so a 200 or any other status gives false; the path id
        // comes from user.getId(), so the user must already carry its id.
        return 204 == put()
                .path(usersPath(user.getId()))
                .body(user)
                .requestForStatus();
    }

    @Override
    public void deleteUser(final UUID userId) {
        // Unlike putUser, the status is not turned into a result and the method returns nothing.
        delete()
                .path(usersPath(userId))
                .requestForStatus();
    }

    @Override
    public Page<Role> getUserRoles(
            final Object userId,
            final Boolean isVisiting,
            final String nameStartsWith,
            final Pageable pageable) {
        // Delegates with an empty "with", which withParameter turns into no parameter.
        return getUserRoles(userId, isVisiting, nameStartsWith, "", pageable);
    }

    @Override
    public Page<Role> getUserRoles(
            final Object userId,
            final Boolean isVisiting,
            final String nameStartsWith,
            final String with,
            final Pageable pageable) {
        // Validated before the path is built, so an invalid id never reaches the server.
        validateUuidOrCurrent(userId, "userId");
        // isVisiting and nameStartsWith are each omitted only when null; an empty nameStartsWith
        // is still sent as "filter[nameStartsWith]=" because only null is checked.
        return get()
                .path(userRolesPath(userId))
                .parameters(withParameter(with))
                .parameters(filterIsVisitingParameter(isVisiting))
                .parameters(filterNameStartsWithParameter(nameStartsWith))
                .pageParameters(pageable)
                .requestForType(TYPE_REF_ROLE_PAGE);
    }

    @Override
    public Page<Role> getCurrentUserRoles(
            final Boolean isVisiting,
            final String nameStartsWith,
            final Pageable pageable) {

        // Goes through the four-argument overload, which adds an empty "with" and validates
        // "current".
        return getUserRoles(CURRENT, isVisiting, nameStartsWith, pageable);
    }

    @Override
    public void putUserRole(final UUID userId, final UUID roleId) {
        // PUT with no body: the link is expressed purely by the path, e.g.
        // "/v1/users/<userId>/roles/<roleId>"; both ids are typed UUID, so no validation runs.
        put()
                .path(userRolesPath(userId) + '/' + roleId)
                .requestForStatus();
    }

    @Override
    public void deleteUserRole(final UUID userId, final UUID roleId) {
        // Same path as putUserRole, so linking and unlinking differ only in the HTTP method.
        delete()
                .path(userRolesPath(userId) + '/' + roleId)
                .requestForStatus();
    }

    @Override
    public Page<Permission> getUserPermissions(
            final Object userId,
            final Domain domain,
            final Resource resource,
            final Collection<Action> actions,
            final Collection<String> roleNames,
            final Pageable pageable) {
        validateUuidOrCurrent(userId, "userId");
        // The domain is placed in the path by string concatenation, which uses its toString;
        // filter[resource] is always sent, defaulting to "/" when resource is null, while null or
        // empty actions and roleNames add nothing.
        return get()
                .path(usersPath(userId) + "/permissions/domain/" + domain)
                .pageParameters(pageable)
                .parameters(filterResourceParameter(resource))
                .parameters(filterActionsParameter(actions))
                .parameters(filterRoleNamesParameter(roleNames))
                .requestForType(TYPE_REF_PERMISSION_PAGE);
    }

    @Override
    public Page<Permission> getCurrentUserPermissions(
            final Domain domain,
            final Resource resource,
            final Collection<Action> actions,
            final Collection<String> roleNames,
            final Pageable pageable) {
        // Same request with "current" in place of an id.
        return getUserPermissions(CURRENT, domain, resource, actions, roleNames, pageable);
    }

    @Override
    public Policy getUserPolicy(
            final Object userId,
            final Domain domain,
            final Resource resource,
            final Collection<Action> actions,
            final Collection<String> roleNames) {
        // The plain policy request sends "filter[visiting]=false" explicitly rather than omitting
        // the filter, because a non-null false reaches filterIsVisitingParameter.
        return getUserPolicy(userId, domain, resource, actions, roleNames, false);
    }

    /**
     * Shared body of the four policy methods, which differ only in the id (a UUID or "current")
     * and in isVisiting being true or false; no caller passes null, so filter[visiting] is always
     * present.
     */
    private Policy getUserPolicy(
            final Object userId,
            final Domain domain,
            final Resource resource,
            final Collection<Action> actions,
            final Collection<String> roleNames,
            final Boolean isVisiting) {
        validateUuidOrCurrent(userId, "userId");
        // Unlike getUserPermissions, no page parameters are added: a single Policy object is
        // decoded from the reply.
        return get()
                .path(usersPath(userId) + "/policy/domain/" + domain)
                .parameters(filterResourceParameter(resource))
                .parameters(filterActionsParameter(actions))
                .parameters(filterRoleNamesParameter(roleNames))
                .parameters(filterIsVisitingParameter(isVisiting))
                .requestForType(Policy.class);
    }

    @Override
    public Policy getUserVisitingPolicy(
            final Object userId,
            final Domain domain,
            final Resource resource,
            final Collection<Action> actions,
            final Collection<String> roleNames) {
        // Passing true yields "filter[visiting]=true" on the same policy path.
        return getUserPolicy(userId, domain, resource, actions, roleNames, true);
    }

    @Override
    public Policy getCurrentUserPolicy(
            final Domain domain,
            final Resource resource,
            final Collection<Action> actions,
            final Collection<String> roleNames) {
        // "current" in place of an id, with the visiting filter false.
        return getUserPolicy(CURRENT, domain, resource, actions, roleNames, false);
    }

    @Override
    public Policy getCurrentUserVisitingPolicy(
            final Domain domain,
            final Resource resource,
            final Collection<Action> actions,
            final Collection<String> roleNames) {
        // "current" in place of an id, with the visiting filter true.
        return getUserPolicy(CURRENT, domain, resource, actions, roleNames, true);
    }

    @Override
    public boolean putUserSecret(final Secret secret) {
        // Checked first because usersPath would otherwise build "/v1/users/null" from the missing
        // id; the secret itself travels as the body.
        if (secret.getId() == null) {
            throw new IllegalArgumentException("Secret must have value specified for id.");
        }
        return 204 == put()
                .path(usersPath(secret.getId()) + "/secret")
                .body(secret)
                .requestForStatus();
    }

    @Override
    public TempSecret getUserTempSecret(final UUID userId) {
        // userId is typed UUID and not validated; the reply from GET "/v1/users/<id>/reset_secret"
        // is decoded as a TempSecret.
        return get()
                .path(usersPath(userId) + "/reset_secret")
                .requestForType(TempSecret.class);
    }

    @Override
    public void postUnlockUser(final User user) {
        // Only the user's id is used: the request has no body, so other fields of the passed User
        // have no effect.
        post()
                .path(usersPath(user.getId()) + "/unlock")
                .requestForStatus();
    }

    @Override
    public void postDisableUser(final User user) {
        // Same shape as postUnlockUser with the "/disable" suffix; again only user.getId() is
        // read.
        post()
                .path(usersPath(user.getId()) + "/disable")
                .requestForStatus();
    }

    @Override
    public Map<String, Attributes> getUserAttributes(final Object userId) {
        validateUuidOrCurrent(userId, "userId");
        // The reply is a JSON object keyed by namespace, decoded through TYPE_REF_ATTRIBUTES_MAP
        // into one Attributes per namespace.
        return get()
                .path(usersPath(userId) + "/attributes")
                .requestForType(TYPE_REF_ATTRIBUTES_MAP);
    }

    @Override
    public Map<String, Attributes> getCurrentUserAttributes() {
        return getUserAttributes(CURRENT);
    }

    @Override
    public Attributes getUserAttributesForNamespace(final Object userId, final String namespace) {
        validateUuidOrCurrent(userId, "userId");
        // Builds ".../attributes/namespace/<namespace>" for a single namespace; the namespace
        // itself is not checked.
        return get()
                .path(userAttributesPath(userId, namespace))
                .requestForType(Attributes.class);
    }

    @Override
    public Attributes getCurrentUserAttributesForNamespace(final String namespace) {
        return getUserAttributesForNamespace(CURRENT, namespace);
    }

    @Override
    public boolean putUserAttributesForNamespace(
            final UUID userId,
            final String namespace,
            final Attributes attributes) {

        // The attributes go as the PUT body to the namespace path; true only on 204.
        return 204 == put()
                .path(userAttributesPath(userId, namespace))
                .body(attributes)
                .requestForStatus();
    }

    @Override
    public void deleteUserAttributesForNamespace(final UUID userId, final String namespace) {
        delete()
                .path(userAttributesPath(userId, namespace))
                .requestForStatus();
    }

    @Override
    public Page<UserPepSync> getUserPepSyncs(
            final String pepName,
            final Boolean userPolicyChangedSinceLastPepSync,
            final Pageable pageable) {

        // Null sends no filter, while true or false sends
        // "filter[userPolicyChangedSinceLastPepSync]=true" or "=false"; pepName is placed in the
        // path as given.
        final Map<String, String> result = new HashMap<>();
        if (userPolicyChangedSinceLastPepSync != null) {
            result.put("filter[userPolicyChangedSinceLastPepSync]", userPolicyChangedSinceLastPepSync.toString());
        }
        return get()
                .path(USERS_BASE_URI + "/pep_syncs/" + pepName)
                .parameters(result)
                .pageParameters(pageable)
                .requestForType(TYPE_REF_USER_PEP_SYNC_PAGE);
    }

    @Override
    public UserPepSync getUserPepSync(final UUID userId, final String pepName) {
        return get()
                .path(userPepSyncsPath(userId, pepName))
                .requestForType(UserPepSync.class);
    }

    @Override
    public boolean putUserPepSync(final UserPepSync ups) {
        // Both path parts come from the body object, so the UserPepSync must carry its getUserId()
        // and getPepName() values before the call; true only on 204.
        return 204 == put()
                .path(userPepSyncsPath(ups.getUserId(), ups.getPepName()))
                .body(ups)
                .requestForStatus();
    }

    @Override
    public void deleteUserPepSync(final UUID userId, final String pepName) {
        delete()
                .path(userPepSyncsPath(userId, pepName))
                .requestForStatus();
    }

    /*** Roles ***/

    @Override
    public Page<Role> getRoles(
            final Boolean isVisiting,
            final String nameStartsWith,
            final Pageable pageable) {
        // Delegates with an empty "with", which withParameter turns into no parameter.
        return getRoles(isVisiting, nameStartsWith, "", pageable);
    }

    @Override
    public Page<Role> getRoles(
            final Boolean isVisiting,
            final String nameStartsWith,
            final String with,
            final Pageable pageable) {
        // Each filter helper returns an empty map for null (and withParameter for blank), so
        // all-null arguments leave only the page parameters.
        final RestRequest restRequest = get()
                .path(ROLES_BASE_URI)
                .pageParameters(pageable)
                .parameters(filterIsVisitingParameter(isVisiting))
                .parameters(filterNameStartsWithParameter(nameStartsWith))
                .parameters(withParameter(with));

        return restRequest.requestForType(TYPE_REF_ROLE_PAGE);
    }

    @Override
    public Page<User> getRoleUsers(
            final UUID roleId,
            final Collection<LockStatus> lockStatuses,
            final Boolean isClient,
            final Integer distance,
            final Pageable pageable) {
        return getRoleUsers(roleId, lockStatuses, isClient, distance, "", pageable);
    }

    @Override
    public Page<User> getRoleUsers(
            final UUID roleId,
            final Collection<LockStatus> lockStatuses,
            final Boolean isClient,
            final Integer distance,
            final String with,
            final Pageable pageable) {
        // lockStatuses are sent as their name() values joined by commas, so two statuses give one
        // comma-separated value; isClient and distance are each omitted when null.
        final RestRequest restRequest = get()
                .path(rolesPath(roleId) + "/users")
                .parameters(filterIsClientParameter(isClient))
                .parameters(filterLockStatusParameter(lockStatuses))
                .parameters(distanceParameter(distance))
                .parameters(withParameter(with))
                .pageParameters(pageable);

        return restRequest.requestForType(TYPE_REF_USER_PAGE);
    }

    @Override
    public Role getRole(final UUID roleId) {
        return getRole(roleId, "");
    }

    @Override
    public Role getRole(final UUID roleId, final String with) {
        // Single role by id; "with" is added only when not blank.
        return get()
                .path(rolesPath(roleId))
                .parameters(withParameter(with))
                .requestForType(Role.class);
    }

    @Override
    public Role getRoleByName(final String roleName) {
        return getRoleByName(roleName, "");
    }

    @Override
    public Role getRoleByName(final String roleName, final String with) {
        // roleName is placed into the path as given, after "/v1/roles/name/".
        return get()
                .path(ROLES_BASE_URI + "/name/" + roleName)
                .parameters(withParameter(with))
                .requestForType(Role.class);
    }

    @Override
    public boolean putRole(final Role role) {
        // The path id comes from role.getId(); true only on 204.
        return 204 == put()
                .path(rolesPath(role.getId()))
                .body(role)
                .requestForStatus();
    }

    @Override
    public void deleteRole(final UUID roleId) {
        delete()
                .path(rolesPath(roleId))
                .requestForStatus();
    }

    @Override
    public Page<Role> getRoleDescendants(
            final UUID roleId,
            final Integer distance,
            final Pageable pageable) {
        return getRoleDescendants(roleId, distance, "", pageable);
    }

    @Override
    public Page<Role> getRoleDescendants(
            final UUID roleId,
            final Integer distance,
            final String with,
            final Pageable pageable) {
        // Descendants are read from "/v1/roles/<id>/roles", the same path that putRoleChild and
        // deleteRoleChild extend with a child id; a null distance sends no distance parameter.
        return get()
                .path(roleRolesPath(roleId))
                .parameters(distanceParameter(distance))
                .parameters(withParameter(with))
                .pageParameters(pageable)
                .requestForType(TYPE_REF_ROLE_PAGE);
    }

    @Override
    public Page<Role> getRoleAncestors(
            final UUID roleId,
            final Integer distance,
            final Pageable pageable) {
        return getRoleAncestors(roleId, distance, "", pageable);
    }

    @Override
    public Page<Role> getRoleAncestors(
            final UUID roleId,
            final Integer distance,
            final String with,
            final Pageable pageable) {
        // Ancestors use their own "/ancestor_roles" suffix rather than roleRolesPath.
        return get()
                .path(rolesPath(roleId) + "/ancestor_roles")
                .parameters(distanceParameter(distance))
                .parameters(withParameter(with))
                .pageParameters(pageable)
                .requestForType(TYPE_REF_ROLE_PAGE);
    }

    @Override
    public void putRoleChild(final UUID roleId, final UUID childRoleId) {
        // Creates the parent-child link by path alone, e.g. PUT
        // "/v1/roles/<roleId>/roles/<childRoleId>"; no body is sent.
        put()
                .path(roleRolesPath(roleId) + '/' + childRoleId)
                .requestForStatus();
    }

    @Override
    public void deleteRoleChild(final UUID roleId, final UUID childRoleId) {
        // Same path as putRoleChild; only the HTTP method differs.
        delete()
                .path(roleRolesPath(roleId) + '/' + childRoleId)
                .requestForStatus();
    }

    @Override
    public Page<Permission> getRolePermissions(final UUID roleId, final Pageable pageable) {
        // Paged list from rolePermissionsPath; no filters apply here.
        return get()
                .path(rolePermissionsPath(roleId))
                .pageParameters(pageable)
                .requestForType(TYPE_REF_PERMISSION_PAGE);
    }

    @Override
    public Permission postRolePermission(final UUID roleId, final Permission permission) {
        // The path spelled out here is the same as rolePermissionsPath(roleId); the reply is
        // decoded into a Permission rather than reduced to a status.
        return post()
                .path(ROLES_BASE_URI + "/" + roleId + "/permissions")
                .body(permission)
                .requestForType(Permission.class);
    }

    @Override
    public void deleteRolePermission(final UUID roleId, final UUID permissionId) {
        delete()
                .path(rolePermissionsPath(roleId) + "/" + permissionId)
                .requestForStatus();
    }

    /*** Organizations ***/

    @Override
    public Page<Organization> getOrganizations(
            final OrganizationParams organizationParams,
            final Pageable pageable,
            final String sort) {
        // Same query layout as getUsers: flattened params, then page, then sort when not blank.
        return get()
                .path(ORGANIZATIONS_BASE_URI)
                .parameters(compositeQueryParameters(organizationParams))
                .pageParameters(pageable)
                .parameters(sortParameter(sort))
                .requestForType(TYPE_REF_ORGANIZATION_PAGE);
    }

    @Override
    public Organization getOrganization(final Object organizationId) {
        // The one-argument form sends no "with" parameter at all, which matches passing a blank
        // "with" to the overload below.
        validateUuidOrCurrent(organizationId, "organizationId");
        return get()
                .path(organizationsPath(organizationId))
                .requestForType(Organization.class);
    }

    @Override
    public Organization getOrganization(final Object organizationId, final String with) {
        validateUuidOrCurrent(organizationId, "organizationId");
        return get()
                .path(organizationsPath(organizationId))
                .parameters(withParameter(with))
                .requestForType(Organization.class);
    }

    @Override
    public Organization getCurrentUserOrganization() {
        // "current" passes validation, giving GET "/v1/organizations/current".
        return getOrganization(CURRENT);
    }

    @Override
    public Organization getOrganizationByCode(final String code) {
        // Code lookups are not validated; the two overloads differ only in the optional "with".
        return get()
                .path(ORGANIZATIONS_BASE_URI + "/code/" + code)
                .requestForType(Organization.class);
    }

    @Override
    public Organization getOrganizationByCode(final String code, final String with) {
        return get()
                .path(ORGANIZATIONS_BASE_URI + "/code/" + code)
                .parameters(withParameter(with))
                .requestForType(Organization.class);
    }

    @Override
    public Organization getOrganizationByName(final String name) {
        // Name lookups likewise place the name into the path as given.
        return get()
                .path(ORGANIZATIONS_BASE_URI + "/name/" + name)
                .requestForType(Organization.class);
    }

    @Override
    public Organization getOrganizationByName(final String name, final String with) {
        return get()
                .path(ORGANIZATIONS_BASE_URI + "/name/" + name)
                .parameters(withParameter(with))
                .requestForType(Organization.class);
    }

    @Override
    public boolean putOrganization(final Organization organization) {
        // The path id comes from organization.getId(); true only on 204.
        return 204 == put()
                .path(organizationsPath(organization.getId()))
                .body(organization)
                .requestForStatus();
    }

    @Override
    public void deleteOrganization(final UUID organizationId) {
        delete()
                .path(organizationsPath(organizationId))
                .requestForStatus();
    }

    @Override
    public void setOrganizationParent(final UUID organizationId, final UUID parentOrganizationId) {
        // The parent is set by path only, e.g. PUT
        // "/v1/organizations/<id>/parent_organization/<parentId>", with no body.
        put()
                .path(organizationsPath(organizationId) + "/parent_organization/" + parentOrganizationId)
                .requestForStatus();
    }

    @Override
    public Page<Organization> getOrganizationDescendants(
                final UUID organizationId,
                final Integer distance,
                final Pageable pageable) {
        // Descendants come from the "/organizations" suffix and ancestors from
        // "/ancestor_organizations"; distance is dropped when null.
        return get()
                .path(organizationsPath(organizationId) + "/organizations")
                .pageParameters(pageable)
                .parameters(distanceParameter(distance))
                .requestForType(TYPE_REF_ORGANIZATION_PAGE);
    }

    @Override
    public Page<Organization> getOrganizationAncestors(
                final UUID organizationId,
                final Integer distance,
                final Pageable pageable) {
        return get()
                .path(organizationsPath(organizationId) + "/ancestor_organizations")
                .pageParameters(pageable)
                .parameters(distanceParameter(distance))
                .requestForType(TYPE_REF_ORGANIZATION_PAGE);
    }

    @Override
    public Page<User> getOrganizationUsers(
            final UUID organizationId,
            final UserParams userParams,
            final Pageable pageable,
            final String sort) {
        // Organization-scoped form of getUsers: the same flattened UserParams, page and sort
        // handling under "/v1/organizations/<id>/users".
        return get()
                .path(organizationsPath(organizationId) + "/users")
                .parameters(compositeQueryParameters(userParams))
                .pageParameters(pageable)
                .parameters(sortParameter(sort))
                .requestForType(TYPE_REF_USER_PAGE);
    }

    @Override
    public Map<String, Attributes> getOrganizationAttributes(final Object organizationId) {
        validateUuidOrCurrent(organizationId, "organizationId");
        // Same map-of-namespace decoding as getUserAttributes.
        return get()
                .path(organizationsPath(organizationId) + "/attributes")
                .requestForType(TYPE_REF_ATTRIBUTES_MAP);
    }

    @Override
    public Map<String, Attributes> getCurrentOrganizationAttributes() {
        // "current" in place of an id passes validation.
        return getOrganizationAttributes(CURRENT);
    }

    @Override
    public Attributes getOrganizationAttributesForNamespace(final Object organizationId, final String namespace) {
        validateUuidOrCurrent(organizationId, "organizationId");
        // One namespace of one organization, decoded as a single Attributes.
        return get()
                .path(organizationAttributesPath(organizationId, namespace))
                .requestForType(Attributes.class);
    }

    @Override
    public Attributes getCurrentOrganizationAttributesForNamespace(final String namespace) {
        return getOrganizationAttributesForNamespace(CURRENT, namespace);
    }

    @Override
    public boolean putOrganizationAttributesForNamespace(
            final UUID organizationId,
            final String namespace,
            final Attributes attributes) {
        // The attributes go as the PUT body; true only on 204.
        return 204 == put()
                .path(organizationAttributesPath(organizationId, namespace))
                .body(attributes)
                .requestForStatus();
    }

    @Override
    public void deleteOrganizationAttributesForNamespace(final UUID organizationId, final String namespace) {
        delete()
                .path(organizationAttributesPath(organizationId, namespace))
                .requestForStatus();
    }

    /*** Permissions ***/

    @Override
    public Page<User> getPermissionsUsers(
            final Domain domain,
            final Resource resource,
            final Collection<Action> actions,
            final Pageable pageable) {
        // domain.toString() is called directly, so domain must not be null here; resource defaults
        // to "/" and null or empty actions add no filter.
        return get()
                .path(PERMISSIONS_BASE_URI + "/domain/" + domain.toString() + "/users")
                .pageParameters(pageable)
                .parameters(filterResourceParameter(resource))
                .parameters(filterActionsParameter(actions))
                .requestForType(TYPE_REF_USER_PAGE);
    }

    @Override
    public Page<Role> getPermissionRoles(
            final Domain domain,
            final Resource resource,
            final Collection<Action> actions,
            final Pageable pageable) {
        // Same query as getPermissionsUsers with the "/roles" suffix and a page of Role.
        return get()
                .path(PERMISSIONS_BASE_URI + "/domain/" + domain.toString() + "/roles")
                .pageParameters(pageable)
                .parameters(filterResourceParameter(resource))
                .parameters(filterActionsParameter(actions))
                .requestForType(TYPE_REF_ROLE_PAGE);
    }

    /*** Impersonation ***/

    @Override
    public String getUserImpersonationToken(final String code) {
        // The reply is decoded as a map of strings and only its "access_token" entry is returned;
        // Map.get yields null when that key is absent.
        return get()
                .path(IMPERSONATIONS_BASE_URI + "/users/" + code)
                .requestForType(TYPE_REF_MAP)
                .get("access_token");
    }

    /*** Scripts ***/

    @Override
    public void postScript(final String script, final String code, final boolean dryRun) {
        // Overrides the content type for this request only; the client default stays in place for
        // later calls because post() builds a fresh request. dryRun is always sent, as
        // "dryRun=true" or "dryRun=false".
        post()
                .path(scriptsPath(code))
                .contentType("application/x-seal")
                .parameters(dryRunParameter(dryRun))
                .body(script)
                .requestForStatus();
    }

    @Override
    public void postTenantScript(final String script, final boolean dryRun) {
        // Same as postScript but targets "/v1/scripts/tenants" with no code.
        post()
                .path(tenantScriptsPath())
                .contentType("application/x-seal")
                .parameters(dryRunParameter(dryRun))
                .body(script)
                .requestForStatus();
    }

    /*** Tenants ***/

    @Override
    public Page<Organization> getTenants(final String hasUserCode, final Pageable pageable) {
        // Built in steps so the filter can be added conditionally; parameter() is called for its
        // effect on this same request object and its return value is not used.
        final RestRequest request = get()
                .path(TENANTS_BASE_URI)
                .pageParameters(pageable);
        // Only null omits the filter; an empty string is still sent.
        if (hasUserCode != null) {
            request.parameter("filter[hasUserCode]", hasUserCode);
        }
        return request.requestForType(TYPE_REF_ORGANIZATION_PAGE);
    }

    @Override
    public String getTenantScript() {
        // Accept is switched for this request and the reply is read as a string rather than
        // decoded JSON; "current" stands in for a tenant id in the path.
        return get()
                .path(TENANTS_BASE_URI + "/" + CURRENT + "/script")
                .accept("application/x-seal")
                .requestForString();
    }

    @Override
    public String getTenantScriptByCode(final String code) {
        // Same as getTenantScript but addressed by tenant code in the path.
        return get()
                .path(TENANTS_BASE_URI + "/code/" + code + "/script")
                .accept("application/x-seal")
                .requestForString();
    }

    @Override
    public boolean putTenant(final Organization tenant, final String superuserEmail) {
        // The tenant travels as the body while superuserEmail goes as a query parameter; the path
        // id comes from tenant.getId(); true only on 204.
        return 204 == put()
                .path(TENANTS_BASE_URI + "/" + tenant.getId())
             .body(tenant)
                .parameter("superuserEmail", superuserEmail)
                .requestForStatus();
    }

    @Override
    public void deleteTenant(final UUID tenantId) {
        delete()
                .path(TENANTS_BASE_URI + "/" + tenantId)
                .requestForStatus();
    }

    /*** Health monitoring ***/

    @Override
    public boolean checkAvailability() {
        // Any status other than 200 counts as unavailable, including other 2xx codes, error
        // statuses and an Auth Service that does not answer.
        try {
            // Only the /health path is requested, with no parameters; the two caught exception
            // types become false, while any other exception still propagates.
            return 200 == get()
                    .path(HEALTH_BASE_URI)
                    .requestForStatus();
        } catch (HttpException | IllegalStateException e) {
            return false;
        }
    }

    /*** Private helper methods **/

    private void validateUuidOrCurrent(final Object id, final String variableName) {
        // equals is called on CURRENT, so a non-String id simply fails it; a String holding a
        // UUID's text is rejected because only an actual UUID object passes, e.g.
        // UUID.fromString(s) is accepted but s itself is not.
        if (id != null && (CURRENT.equals(id) || id instanceof UUID)) {
            return;
        }
        throw new IllegalArgumentException(variableName + " must be a UUID or the String \"" + CURRENT + '"');
    }

    /**
     * Object ids are turned into text by concatenation, so a UUID renders in its canonical
     * hyphenated form and "current" stays as is.
     */
    private String usersPath(final Object userId) {
        return USERS_BASE_URI + "/" + userId;
    }

    private String userAttributesPath(final Object userId, final String namespace) {
        return usersPath(userId) + "/attributes/namespace/" + namespace;
    }

    private String userPepSyncsPath(final Object userId, final String pepName) {
        return usersPath(userId) + "/pep_syncs/" + pepName;
    }

    private String userRolesPath(final Object userId) {
        return usersPath(userId) + "/roles";
    }

    private String rolesPath(final UUID roleId) {
        return ROLES_BASE_URI + "/" + roleId;
    }

    private String roleRolesPath(final UUID roleId) {
        return rolesPath(roleId) + "/roles";
    }

    private String rolePermissionsPath(final UUID roleId) {
        return rolesPath(roleId) + "/permissions";
    }

    private String organizationsPath(final Object organizationId) {
        return ORGANIZATIONS_BASE_URI + "/" + organizationId;
    }

    private String organizationAttributesPath(final Object organizationId, final String namespace) {
        return organizationsPath(organizationId) + "/attributes/namespace/" + namespace;
    }

    private String scriptsPath(final String code) {
        return SCRIPTS_BASE_URI + "/organizations/code/" + code;
    }

    private String tenantScriptsPath() {
        return SCRIPTS_BASE_URI + "/tenants";
    }

    private Map<String, String> distanceParameter(final Integer distance) {
        // Null leaves the parameter out; a distance of 2 gives "distance=2".
        return distance == null ? Collections.emptyMap() : ImmutableMap.of("distance", String.valueOf(distance));
    }

    /**
     * Boolean.valueOf(...).toString() gives "true" or "false", so the parameter is present for
     * both values.
     */
    private Map<String, String> dryRunParameter(final boolean dryRun) {
        return ImmutableMap.of("dryRun", Boolean.valueOf(dryRun).toString());
    }

    /**
     * Null and empty collections send nothing; otherwise values are joined with commas using each
     * Action's toString, so any toString override on that enum shapes the sent value.
     */
    private Map<String, String> filterActionsParameter(final Collection<Action> actions) {
        if (actions == null || actions.isEmpty()) {
            return Collections.emptyMap();
        }
        return ImmutableMap.of("filter[actions]", actions.stream().map(Enum::toString).collect(Collectors.joining(",")));
    }

    private Map<String, String> filterIsClientParameter(final Boolean isClient) {
        return isClient == null ? Collections.emptyMap() : ImmutableMap.of("filter[client]", isClient.toString());
    }

    /**
     * Uses name() rather than toString, so the declared constant names are sent even if LockStatus
     * overrides toString; joined with commas like the actions filter.
     */
    private Map<String, String> filterLockStatusParameter(final Collection<LockStatus> lockStatuses) {
        if (lockStatuses == null || lockStatuses.isEmpty()) {
            return Collections.emptyMap();
        }
        return ImmutableMap.of("filter[lockStatus]", lockStatuses.stream().map(Enum::name).collect(Collectors.joining(",")));
    }

    /**
     * Null omits the filter; true or false becomes "filter[visiting]=true" or "=false".
     */
    private Map<String, String> filterIsVisitingParameter(final Boolean isVisiting) {
        return isVisiting == null ? Collections.emptyMap() : ImmutableMap.of("filter[visiting]", isVisiting.toString());
    }

    private Map<String, String> filterNameStartsWithParameter(final String nameStartsWith) {
        return nameStartsWith == null ? Collections.emptyMap() : ImmutableMap.of("filter[nameStartsWith]", nameStartsWith);
    }

    /**
     * The only filter helper that never returns an empty map: a null resource becomes "/", so
     * every caller sends filter[resource].
     */
    private Map<String, String> filterResourceParameter(final Resource resource) {
        return ImmutableMap.of("filter[resource]", resource == null ? "/" : resource.toString());
    }

    /**
     * Names are joined as given, e.g. ["admin", "viewer"] gives "filter[roleNames]=admin,viewer";
     * null or empty sends nothing.
     */
    private Map<String, String> filterRoleNamesParameter(final Collection<String> roleNames) {
        if (roleNames == null || roleNames.isEmpty()) {
            return Collections.emptyMap();
        }
        return ImmutableMap.of("filter[roleNames]", roleNames.stream().collect(Collectors.joining(",")));
    }

    private Map<String, String> sortParameter(final String sort) {
        // isBlank treats null, "" and whitespace-only strings alike, so any of them omits sort.
        return StringUtils.isBlank(sort) ? Collections.emptyMap() : ImmutableMap.of("sort", sort);
    }

    private Map<String, String> withParameter(final String with) {
        // Same blank rule as sortParameter; the overloads without a "with" argument rely on it by
        // passing "".
        return StringUtils.isBlank(with) ? Collections.emptyMap() : ImmutableMap.of("with", with);
    }

    private Map<String, String> compositeQueryParameters(final Object object) {
        // Jackson's convertValue turns the params object into a map through its serialization
        // rules, using the ObjectMapper from Mapper.JSON, so the keys are its JSON property names
        // and any annotations or mapper settings on the params class decide which fields appear.
        return Mapper.JSON.getObjectMapper().convertValue(object, new TypeReference<Map<String, String>>() {});
    }

}
