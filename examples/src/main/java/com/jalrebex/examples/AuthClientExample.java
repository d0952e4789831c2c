/*
 * Walks the auth client through one session against the base URI given as the first argument. It
 * gets a token for the debug user admin in tenant example-tenant and prints the identity the token
 * carries. It then creates an organization, a role holding an HTTP GET permission on
 * /service/reports, and a user in that organization and role. Finally it fetches the user's HTTP
 * policy under /service and asks it about two paths. Each run makes its objects with fresh random
 * ids.
 */
package com.jalrebex.examples;

import com.jalrebex.auth.client.AuthServiceClient;
import com.jalrebex.auth.client.IUserIdentity;
import com.jalrebex.auth.client.IWebApi;
import com.jalrebex.auth.constraint.Policy;
import com.jalrebex.auth.constraint.Resource;
import com.jalrebex.auth.dto.Action;
import com.jalrebex.auth.dto.DebugUserCredentials;
import com.jalrebex.auth.dto.Domain;
import com.jalrebex.auth.dto.Organization;
import com.jalrebex.auth.dto.Permission;
import com.jalrebex.auth.dto.Role;
import com.jalrebex.auth.dto.User;

import java.util.List;
import java.util.UUID;

/**
 * The auth client against an Auth Service (the stand-in in stubs/): a token, the identity, an
 * organization, a role with a permission, a user in that role, and the user's policy.
 * Argument: the Auth Service's base URI (default http://localhost:8081).
 */
public class AuthClientExample {

    public static void main(String[] args) {
        // configure comes first because the static getAccessToken takes no URI of its own.
        AuthServiceClient.configure(args.length > 0 ? args[0] : "http://localhost:8081", "auth-client-example");

        String token = AuthServiceClient.getAccessToken(DebugUserCredentials.build("admin", "example-tenant"));
        // The client instance carries the token, and its identity and webApi calls are made with
        // it.
        AuthServiceClient client = new AuthServiceClient(token);
        IUserIdentity identity = client.userIdentity();
        System.out.printf("token expires in %d ms; user %s of tenant %s%n",
                client.tokenExpirationMillis(), identity.getUserId(), identity.getUserTenantId());

        IWebApi webApi = client.webApi();
        Organization organization = Organization.builder().id(UUID.randomUUID()).code("reporting").name("Reporting team").build();
        webApi.putOrganization(organization);
        System.out.println("organization: " + webApi.getOrganizationByCode("reporting"));

        Role role = Role.builder().id(UUID.randomUUID()).name("report-reader").build();
        webApi.putRole(role);
        Permission permission = webApi.postRolePermission(role.getId(),
                Permission.buildHttpPermission("/service/reports", Action.GET));
        System.out.println("role: " + webApi.getRoleByName("report-reader") + " with " + permission);

        User user = User.builder().id(UUID.randomUUID()).code("reader").organizationId(organization.getId()).build();
        webApi.putUser(user);
        webApi.putUserRole(user.getId(), role.getId());
        System.out.println("user: " + webApi.getUser(user.getId()) + " in roles "
                + webApi.getUserRoles(user.getId(), null, null, new com.jalrebex.auth.dto.pagination.Pageable()).getContent());

        // Asks for the user's policy in the HTTP domain, under /service, for GET only.
        Policy policy = webApi.getUserPolicy(user.getId(), Domain.HTTP, new Resource("/service"), List.of(Action.GET), null);
        System.out.println("policy: " + policy);
        // One path lies under the granted /service/reports and one outside it, so the two lines
        // show the policy's answer for each case.
        for (String resource : List.of("/service/reports/2024", "/service/admin")) {
            System.out.printf("GET %s allowed: %s%n", resource, policy.canDoUnconstrained(Action.GET, new Resource(resource)));
        }
    }
}
