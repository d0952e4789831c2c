/*
 * Top-level connector settings bound from configuration, with the authentication group nested
 * inside and retry settings nested inside that.
 */
package com.jalrebex.geotab.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.NestedConfigurationProperty

/**
 * Binds keys under the connector.config prefix, and any key that is absent keeps the default shown
 * here.
 */
@ConfigurationProperties("connector.config")
class ConnectorConfig(
    var doAllowImpersonation: Boolean = false,
    var passwordKey: String = "",
    var geotabHost: String = "",
    var authServiceHost: String = "",
    var timeOut: Int = 60_000,
    @NestedConfigurationProperty
    var auth: AuthenticationConfig = AuthenticationConfig(),
    var supportAccount: String = ""
)
