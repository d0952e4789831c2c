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

    Page<User> getUsers(UserParams params, Pageable pageable, String tenantCode);

    /**
     * Takes Object, so the accepted reference forms are decided by the implementation.
     */
    User getUser(Object userReference);

    /**
     * Same lookup, with the tenant given explicitly by code.
     */
    User getUser(Object userReference, String tenantCode);

    /**
     * Takes no user argument, so the user is not named by the caller.
     */
    User getCurrentUser();

    User getUserByCode(String userCode);

    User getUserByCode(String userCode, String tenantCode);

    /**
     * Reports only a boolean outcome; the stored entity is not returned.
     */
    boolean putUser(User userEntity);

    void deleteUser(UUID userId);

    /**
     * Boolean rather than boolean, so null can be passed for isInherited.
     */
    Page<Role> getUserRoles(Object userReference, Boolean isInherited, String roleNamePrefix, Pageable pageable);

    Page<Role> getUserRoles(Object userReference, Boolean isInherited, String roleNamePrefix, String tenantCode, Pageable pageable);

    Page<Role> getCurrentUserRoles(Boolean isInherited, String roleNamePrefix, Pageable pageable);

    void putUserRole(UUID userId, UUID roleId);

    void deleteUserRole(UUID userId, UUID roleId);

    /**
     * The Domain parameter is named application here and domain in the current-user variant.
     */
    Page<Permission> getUserPermissions(Object userReference, Domain application, Resource resource,
                                        Collection<Action> actions, Collection<String> policyTypes,
                                        Pageable pageable);

    Page<Permission> getCurrentUserPermissions(Domain domain, Resource resource, Collection<Action> actions,
                                               Collection<String> policyTypes, Pageable pageable);

    Policy getUserPolicy(Object userReference, Domain domain, Resource resource, Collection<Action> actions, Collection<String> policyTypes);

    /**
     * The first argument is a resource owner id, not a user reference like the one getUserPolicy
     * takes.
     */
    Policy getUserVisitingPolicy(Object resourceOwnerId, Domain domain, Resource resource, Collection<Action> actions, Collection<String> policyTypes);

    Policy getCurrentUserPolicy(Domain domain, Resource resource, Collection<Action> actions, Collection<String> policyTypes);

    Policy getCurrentUserVisitingPolicy(Domain domain, Resource resource, Collection<Action> actions, Collection<String> policyTypes);

    /**
     * Sets a user's secret.
     *
     * @param sti Secret to interact with Auth Service.
     * @return boolean indicating whether secret was successfully changed
     */
    boolean putUserSecret(Secret sti);

    TempSecret getUserTempSecret(UUID userID);

    void postUnlockUser(User user);

    void postDisableUser(User user);

    Map<String, Attributes> getUserAttributes(Object userReference);

    Map<String, Attributes> getCurrentUserAttributes();

    Attributes getUserAttributesForNamespace(Object userReference, String namespace);

    Attributes getCurrentUserAttributesForNamespace(String namespace);

    boolean putUserAttributesForNamespace(UUID userId, String namespaceName, Attributes attributes);

    void deleteUserAttributesForNamespace(UUID userId, String namespaceName);

    /**
     * success is a Boolean, so null can be passed.
     */
    Page<UserPepSync> getUserPepSyncs(String policyEnforcementPoint, Boolean success, Pageable pageable);

    UserPepSync getUserPepSync(UUID userId, String policyEnforcementPoint);

    boolean putUserPepSync(UserPepSync pepRegistration);

    void deleteUserPepSync(UUID userId, String policyEnforcementPoint);

    //
    // Organization Service
    //

    Page<Organization> getOrganizations(OrganizationParams params, Pageable pageable, String tenantCode);

    Organization getOrganization(Object organizationReference);

    Organization getOrganization(Object organizationReference, String tenantCode);

    Organization getCurrentUserOrganization();

    Organization getOrganizationByCode(String organizationCode);

    Organization getOrganizationByCode(String organizationCode, String tenantCode);

    Organization getOrganizationByName(String organizationName);

    Organization getOrganizationByName(String organizationName, String tenantCode);

    boolean putOrganization(Organization organizationEntity);

    void deleteOrganization(UUID organizationId);

    void setOrganizationParent(UUID organizationId, UUID parentId);

    /**
     * depth is an Integer and may be null; the ancestors call takes height instead.
     */
    Page<Organization> getOrganizationDescendants(UUID organizationId, Integer depth, Pageable pageable);

    Page<Organization> getOrganizationAncestors(UUID organizationId, Integer height, Pageable pageable);

    Page<User> getOrganizationUsers(UUID organizationId, UserParams params, Pageable pageable, String tenantCode);

    Map<String, Attributes> getOrganizationAttributes(Object organizationReference);

    Map<String, Attributes> getCurrentOrganizationAttributes();

    Attributes getOrganizationAttributesForNamespace(Object organizationReference, String namespace);

    Attributes getCurrentOrganizationAttributesForNamespace(String namespace);

    boolean putOrganizationAttributesForNamespace(UUID organizationId, String namespaceName, Attributes attributes);

    void deleteOrganizationAttributesForNamespace(UUID organizationId, String namespaceName);

    //
    // Role Service
    //

    Page<Role> getPermissionRoles(Domain application, Resource resource,
                                  Collection<Action> actions, Pageable pageable);

    Page<User> getPermissionsUsers(Domain application, Resource resource,
                                   Collection<Action> actions, Pageable pageable);

    /**
     * Fetches roles.
     */
    Page<Role> getRoles(Boolean isTemplate, String userNamePart, Pageable pageable);

    /**
     * Fetches roles for a tenant.
     */
    Page<Role> getRoles(Boolean isTemplate, String userNamePart, String tenantID, Pageable pageable);

    /**
     * include and depth are wrapper types, so each may be null.
     */
    Page<User> getRoleUsers(UUID roleId, Collection<LockStatus> lockStatuses, Boolean include, Integer depth, Pageable pageable);

    Page<User> getRoleUsers(UUID roleId, Collection<LockStatus> lockStatuses, Boolean include, Integer depth, String tenantCode, Pageable pageable);

    Role getRole(UUID roleId);

    Role getRole(UUID roleId, String tenantCode);

    Role getRoleByName(String roleName);

    Role getRoleByName(String roleName, String tenantCode);

    boolean putRole(Role roleEntity);

    void deleteRole(UUID roleId);

    Page<Role> getRoleDescendants(UUID roleId, Integer depth, Pageable pageable);

    Page<Role> getRoleDescendants(UUID roleId, Integer depth, String tenantCode, Pageable pageable);

    Page<Role> getRoleAncestors(UUID roleId, Integer depth, Pageable pageable);

    Page<Role> getRoleAncestors(UUID roleId, Integer depth, String tenantCode, Pageable pageable);

    void putRoleChild(UUID parentRoleId, UUID childRoleId);

    void deleteRoleChild(UUID parentRoleId, UUID childRoleId);

    Page<Permission> getRolePermissions(UUID roleId, Pageable pageable);

    /**
     * Returns a Permission, while most other writes return boolean or void.
     */
    Permission postRolePermission(UUID roleID, Permission permission);

    void deleteRolePermission(UUID roleId, UUID permissionId);


    //
    // Miscellaneous Services
    //

    String getUserImpersonationToken(String userCode);

    void postScript(String type, String script, boolean reset);

    void postTenantScript(String script, boolean update);

    Page<Organization> getTenants(String prefixQuery, Pageable pageable);

    String getTenantScript();

    String getTenantScriptByCode(String code);

    /**
     * The key is passed separately from the Organization body.
     */
    boolean putTenant(Organization body, String key);

    void deleteTenant(UUID id);

    /**
     * Takes no arguments and returns a boolean.
     */
    boolean checkAvailability();
}
