/*
 * Deprecated WebApi subclass that adds no members of its own. Its package-private constructor
 * passes every argument unchanged to WebApi, so only code in this package can create one.
 */
package com.jalrebex.auth.client;

import java.util.Map;

@Deprecated
public class PolicyAdministration extends WebApi implements IPolicyAdministration {

    PolicyAdministration(String authBaseUri, String contentType, String accept, Map<String, String> headers,
                         String encodedAccessToken, String visitedTenantCode) {

        super(authBaseUri, contentType, accept, headers, encodedAccessToken, visitedTenantCode);
    }
}
