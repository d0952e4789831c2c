/*
 * Declares every remote call a client can make for users, organizations, roles, permissions,
 * policies, attributes, enforcement-point syncs, tenants and scripts. AuthServiceClient.webApi()
 * returns one, backed by a PolicyAdministration that each client creates on first call. It is
 * built from the static base URI, content types and headers that AuthServiceClient.configure()
 * sets, plus that client's bearer token and visited tenant code. List calls return a Page chosen
 * by a Pageable, and many lookups come in pairs: one plain, one taking a with string.
 */
package com.jalrebex.auth.client;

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

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Provides Web API connectivity to the Auth0 Policy Administration services.
 */
public interface IWebApi {

    //
    // User Service
    //

    Page<User> getUsers(UserParams params, Pageable pageable, String sort);

    /**
     * The reference is typed Object, so this signature alone does not fix which kinds of user
     * identifier are accepted; putUser and deleteUser instead take a User or a UUID.
     */
    User getUser(Object userReference);

    /**
     * Same lookup, also returning the sub-resources named in with.
     */
    User getUser(Object userReference, String with);

    /**
     * Takes no reference; the only per-client inputs the backing PolicyAdministration receives are
     * the bearer token and visited tenant code.
     */
    User getCurrentUser();

    User getUserByCode(String userCode);

    User getUserByCode(String userCode, String with);

    /**
     * The boolean result carries no User, so any values set on the service side are read back with
     * a later getUser.
     */
    boolean putUser(User userEntity);

    void deleteUser(UUID userId);

    /**
     * Boolean rather than boolean, so null can be passed for isVisiting.
     */
    Page<Role> getUserRoles(Object userReference, Boolean isVisiting, String nameStartsWith, Pageable pageable);

    /**
     * Adds the with expansion to the overload above; isVisiting may still be null.
     */
    Page<Role> getUserRoles(Object userReference, Boolean isVisiting, String nameStartsWith, String with, Pageable pageable);

    Page<Role> getCurrentUserRoles(Boolean isVisiting, String nameStartsWith, Pageable pageable);

    /**
     * Both role-link calls take bare UUIDs, so the user and role ids must already be known, for
     * example from getUser and getRoleByName.
     */
    void putUserRole(UUID userId, UUID roleId);

    void deleteUserRole(UUID userId, UUID roleId);

    Page<Permission> getUserPermissions(Object userReference, Domain domain, Resource resource,
                                        Collection<Action> actions, Collection<String> roleNames,
                                        Pageable pageable);

    Page<Permission> getCurrentUserPermissions(Domain domain, Resource resource, Collection<Action> actions,
                                               Collection<String> roleNames, Pageable pageable);

    /**
     * Returns one Policy rather than a Page, for the same filters getUserPermissions takes.
     */
    Policy getUserPolicy(Object userReference, Domain domain, Resource resource, Collection<Action> actions, Collection<String> roleNames);

    /**
     * Same parameters as getUserPolicy; IUserIdentity.isVisiting reports when a visited tenant
     * differs from the user's real one.
     */
    Policy getUserVisitingPolicy(Object userReference, Domain domain, Resource resource, Collection<Action> actions, Collection<String> roleNames);

    Policy getCurrentUserPolicy(Domain domain, Resource resource, Collection<Action> actions, Collection<String> roleNames);

    Policy getCurrentUserVisitingPolicy(Domain domain, Resource resource, Collection<Action> actions, Collection<String> roleNames);

    /**
     * Sets a user's secret.
     *
     * @param secret Secret to interact with Auth Service.
     * @return boolean indicating whether secret was successfully changed
     */
    boolean putUserSecret(Secret secret);

    /**
     * Returns a TempSecret, a different type from the Secret that putUserSecret accepts.
     */
    TempSecret getUserTempSecret(UUID userId);

    /**
     * Takes the whole User rather than its id, as postDisableUser does.
     */
    void postUnlockUser(User user);

    void postDisableUser(User user);

    /**
     * Returns one Attributes per string key; the ForNamespace calls below read or write a single
     * entry by namespace string.
     */
    Map<String, Attributes> getUserAttributes(Object userReference);

    Map<String, Attributes> getCurrentUserAttributes();

    Attributes getUserAttributesForNamespace(Object userReference, String namespace);

    Attributes getCurrentUserAttributesForNamespace(String namespace);

    /**
     * The write side takes a UUID where the reads accept an Object reference.
     */
    boolean putUserAttributesForNamespace(UUID userId, String namespaceName, Attributes attributes);

    void deleteUserAttributesForNamespace(UUID userId, String namespaceName);

    /**
     * userPolicyChangedSinceLastPepSync is a Boolean, so null can be passed.
     */
    Page<UserPepSync> getUserPepSyncs(String policyEnforcementPoint, Boolean userPolicyChangedSinceLastPepSync, Pageable pageable);

    /**
     * A sync is addressed by user id plus enforcement-point string, and both are needed to get or
     * delete one; putUserPepSync takes the whole UserPepSync.
     */
    UserPepSync getUserPepSync(UUID userId, String policyEnforcementPoint);

    boolean putUserPepSync(UserPepSync pepRegistration);

    void deleteUserPepSync(UUID userId, String policyEnforcementPoint);

    //
    // Organization Service
    //

    Page<Organization> getOrganizations(OrganizationParams params, Pageable pageable, String sort);

    Organization getOrganization(Object organizationReference);

    Organization getOrganization(Object organizationReference, String with);

    Organization getCurrentUserOrganization();

    Organization getOrganizationByCode(String organizationCode);

    Organization getOrganizationByCode(String organizationCode, String with);

    /**
     * Lookup by name exists for organizations and roles, but not for users.
     */
    Organization getOrganizationByName(String organizationName);

    Organization getOrganizationByName(String organizationName, String with);

    boolean putOrganization(Organization organizationEntity);

    void deleteOrganization(UUID organizationId);

    /**
     * Sets the parent by an id pair; getOrganizationDescendants and getOrganizationAncestors walk
     * the resulting hierarchy.
     */
    void setOrganizationParent(UUID organizationId, UUID parentId);

    /**
     * distance is an Integer and may be null.
     */
    Page<Organization> getOrganizationDescendants(UUID organizationId, Integer distance, Pageable pageable);

    Page<Organization> getOrganizationAncestors(UUID organizationId, Integer distance, Pageable pageable);

    /**
     * Same UserParams, Pageable and sort as getUsers, narrowed by an organization id.
     */
    Page<User> getOrganizationUsers(UUID organizationId, UserParams params, Pageable pageable, String sort);

    Map<String, Attributes> getOrganizationAttributes(Object organizationReference);

    Map<String, Attributes> getCurrentOrganizationAttributes();

    Attributes getOrganizationAttributesForNamespace(Object organizationReference, String namespace);

    Attributes getCurrentOrganizationAttributesForNamespace(String namespace);

    boolean putOrganizationAttributesForNamespace(UUID organizationId, String namespaceName, Attributes attributes);

    void deleteOrganizationAttributesForNamespace(UUID organizationId, String namespaceName);

    //
    // Role Service
    //

    Page<Role> getPermissionRoles(Domain domain, Resource resource,
                                  Collection<Action> actions, Pageable pageable);

    /**
     * Reverse of getPermissionRoles: the same Domain, Resource and actions filters, but returning
     * users.
     */
    Page<User> getPermissionsUsers(Domain domain, Resource resource,
                                   Collection<Action> actions, Pageable pageable);

    /**
     * Fetches roles.
     */
    Page<Role> getRoles(Boolean isVisiting, String nameStartsWith, Pageable pageable);

    /**
     * Fetches roles, with the sub-resources named in with.
     */
    Page<Role> getRoles(Boolean isVisiting, String nameStartsWith, String with, Pageable pageable);

    /**
     * isClient and distance are wrapper types, so each may be null.
     */
    Page<User> getRoleUsers(UUID roleId, Collection<LockStatus> lockStatuses, Boolean isClient, Integer distance, Pageable pageable);

    /**
     * Adds the with expansion to getRoleUsers; lockStatuses filters by LockStatus values.
     */
    Page<User> getRoleUsers(UUID roleId, Collection<LockStatus> lockStatuses, Boolean isClient, Integer distance, String with, Pageable pageable);

    Role getRole(UUID roleId);

    Role getRole(UUID roleId, String with);

    Role getRoleByName(String roleName);

    Role getRoleByName(String roleName, String with);

    /**
     * Like putUser and putOrganization, it reports only a boolean, not the saved entity.
     */
    boolean putRole(Role roleEntity);

    void deleteRole(UUID roleId);

    Page<Role> getRoleDescendants(UUID roleId, Integer distance, Pageable pageable);

    Page<Role> getRoleDescendants(UUID roleId, Integer distance, String with, Pageable pageable);

    Page<Role> getRoleAncestors(UUID roleId, Integer distance, Pageable pageable);

    Page<Role> getRoleAncestors(UUID roleId, Integer distance, String with, Pageable pageable);

    /**
     * putRoleChild and deleteRoleChild edit the role hierarchy that getRoleDescendants and
     * getRoleAncestors read.
     */
    void putRoleChild(UUID parentRoleId, UUID childRoleId);

    void deleteRoleChild(UUID parentRoleId, UUID childRoleId);

    Page<Permission> getRolePermissions(UUID roleId, Pageable pageable);

    /**
     * Returns a Permission rather than a boolean; deleteRolePermission later removes one by its
     * UUID.
     */
    Permission postRolePermission(UUID roleId, Permission permission);

    void deleteRolePermission(UUID roleId, UUID permissionId);


    //
    // Miscellaneous Services
    //

    String getUserImpersonationToken(String userCode);

    /**
     * postScript takes a code where postTenantScript does not; both take a dryRun flag.
     */
    void postScript(String script, String code, boolean dryRun);

    void postTenantScript(String script, boolean dryRun);

    /**
     * Tenants come back as Organization pages, the same type putTenant accepts; hasUserCode is a
     * filter string.
     */
    Page<Organization> getTenants(String hasUserCode, Pageable pageable);

    String getTenantScript();

    /**
     * Reads a script by code, the same kind of code string postScript takes.
     */
    String getTenantScriptByCode(String code);

    /**
     * The superuser's email is passed separately from the tenant.
     */
    boolean putTenant(Organization tenant, String superuserEmail);

    void deleteTenant(UUID tenantId);

    /**
     * Takes no arguments, so it depends only on what the client was built with.
     */
    boolean checkAvailability();
}
