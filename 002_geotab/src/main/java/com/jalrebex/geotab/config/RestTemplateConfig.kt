package com.jalrebex.geotab.config

import java.time.Duration
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.web.client.RestTemplate

/**
 * The Geotab API clients: the default one for calls (connector.config.timeOut) and
 * authRestTemplate for Authenticate (connector.config.auth.timeOut).
 */
@Configuration
open class RestTemplateConfig {

    @Bean
    @Primary
    open fun restTemplate(builder: RestTemplateBuilder, connectorConfig: ConnectorConfig): RestTemplate =
        withTimeout(builder, connectorConfig.timeOut)

    @Bean
    open fun authRestTemplate(builder: RestTemplateBuilder, connectorConfig: ConnectorConfig): RestTemplate =
        withTimeout(builder, connectorConfig.auth.timeOut)

    private fun withTimeout(builder: RestTemplateBuilder, millis: Int): RestTemplate = builder
        .setConnectTimeout(Duration.ofMillis(millis.toLong()))
        .setReadTimeout(Duration.ofMillis(millis.toLong()))
        .build()
}
