/*
 * Starts AuthServiceStub lazily, the first time its address is needed, on a port the system picks
 * (0). It then gives the server's base URL and sets it as the Spring property
 * connector.config.authServiceHost. It also gets access tokens for a user code in a tenant, which
 * is acme unless given.
 */
package com.jalrebex.geotab

import com.jalrebex.auth.client.AuthServiceClient
import com.jalrebex.auth.dto.DebugUserCredentials
import com.jalrebex.stubs.AuthServiceStub
import org.springframework.test.context.DynamicPropertyRegistry

/**
 * The Auth Service stand-in shared by the connector's tests, and its tokens.
 */
object TestServices {
    private val authStub: AuthServiceStub by lazy { AuthServiceStub.start(0) }

    val authServiceHost: String get() = "http://localhost:${authStub.port()}"

    fun register(registry: DynamicPropertyRegistry) {
        registry.add("connector.config.authServiceHost") { authServiceHost }
    }

    fun token(userCode: String, tenantCode: String = "acme"): String {
        AuthServiceClient.configure(authServiceHost, "connector-test")
        return AuthServiceClient.getAccessToken(DebugUserCredentials.build(userCode, tenantCode))
    }
}
