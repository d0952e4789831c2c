package com.jalrebex.auth.client;

import java.util.Optional;
import java.util.UUID;

public interface IUserIdentity {

    Jwt getJwt();

    /**
     * Get id of the user's real tenant.
     *
     * @return UUID of user's real tenant
     */
    default UUID getUserRealTenantId() {
        // The real tenant always comes from the token claims, whatever header was sent.
        return getJwt().getTenantId();
    }

    /**
     * Get id of tenant where the user is currently making a request.
     *
     * @return UUID of user's visited tenant if present; otherwise, user's real tenant
     */
    default UUID getUserTenantId() {
        // A visited tenant takes precedence. getUserRealTenantId() is evaluated even when a
        // visited tenant is present.
        return getVisitedTenantId().orElse(getUserRealTenantId());
    }

    Optional<UUID> getVisitedTenantId();

    /**
     * Get id of user.
     */
    default UUID getUserId() {
        return getJwt().getUserId();
    }

    /**
     * Get id of user's organization.
     */
    default UUID getUserOrganizationId() {
        return getJwt().getOrganizationId();
    }

    /**
     * Whether the user is visiting a tenant other than their real tenant.
     *
     * @return a boolean of whether or not the user is visiting another tenant
     */
    default boolean isVisiting() {
        // False when there is no visited tenant, or when it equals the real tenant.
        return !getUserTenantId().equals(getUserRealTenantId());
    }
}
