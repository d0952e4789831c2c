/*
 * Authentication settings bound as a nested group: fallback URL map, timeout and retry settings.
 */
package com.jalrebex.geotab.config

import org.springframework.boot.context.properties.NestedConfigurationProperty

class AuthenticationConfig(
	var fallbackUrls: Map<String, String> = HashMap(),
	var timeOut: Int = 10000,
	@NestedConfigurationProperty
	var retry: RetryConfig = RetryConfig()
)
