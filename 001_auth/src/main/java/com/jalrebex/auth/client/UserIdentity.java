/*
 * Holds a user's decoded access token and turns the visited tenant code, when one was given, into
 * that tenant's id through the web API, keeping the id after the first lookup.
 */
package com.jalrebex.auth.client;

import com.jalrebex.auth.dto.Organization;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserIdentity implements IUserIdentity {
    private final Jwt token;
    private final String visitedTenantCode;
    private final IWebApi webApi;
    /**
     * Filled by the first call to getVisitedTenantId; it stays valid because the tenant code it
     * came from is final.
     */
    private UUID visitedTenantId;

    UserIdentity(IWebApi webApi, String encodedAccessToken, String visitedTenantCode) {
        this.webApi = webApi;
        this.token = Jwt.decode(encodedAccessToken);
        this.visitedTenantCode = visitedTenantCode;
    }

    @Override
    public Jwt getJwt() {
        return token;
    }

    @Override
    public Optional<UUID> getVisitedTenantId() {
        // A null or empty code gives an empty result without any web API call.
        if (StringUtils.isEmpty(visitedTenantCode)) {
            return Optional.empty();
        }

        // resolved lazily and cached after the first lookup
        if (visitedTenantId == null) {
            Organization tenant = webApi.getOrganizationByCode(visitedTenantCode);
            this.visitedTenantId = tenant.getId();
        }

        return Optional.of(visitedTenantId);
    }
}
