package com.jalrebex.geotab.service

import com.jalrebex.auth.client.AuthServiceClient
import com.jalrebex.geotab.config.ConnectorConfig
import java.util.concurrent.ConcurrentHashMap
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Hands out one AuthServiceClient per Auth Service token, configured for
 * connector.config.authServiceHost.
 */
@Component
class AuthServiceFactoryBean(@Autowired val connectorConfig: ConnectorConfig) {

    private val clients = ConcurrentHashMap<String, AuthServiceClient>()

    init {
        AuthServiceClient.configure(connectorConfig.authServiceHost, "geotab-connector")
    }

    fun getClient(token: String): AuthServiceClient = clients.computeIfAbsent(token) { AuthServiceClient(it) }

    fun removeClient(token: String) {
        clients.remove(token)
    }
}
