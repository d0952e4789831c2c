/*
 * Starts the connector as a Spring Boot application. It binds ConnectorConfig from properties and
 * turns on Spring Retry annotations.
 */
package com.jalrebex.geotab

import com.jalrebex.geotab.config.ConnectorConfig
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.data.jpa.JpaRepositoriesAutoConfiguration
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.retry.annotation.EnableRetry

/**
 * JPA repository and MVC error-page auto-configuration are excluded here, and PersistenceConfig
 * enables repositories itself.
 */
@SpringBootApplication
@EnableAutoConfiguration(exclude = arrayOf(JpaRepositoriesAutoConfiguration::class, ErrorMvcAutoConfiguration::class))
@EnableConfigurationProperties(ConnectorConfig::class)
@EnableRetry
open class UptakeGeotabConnector

/**
 * Entry point that passes the command-line arguments to Spring, where they can override
 * properties.
 */
fun main(args: Array<String>) {
    SpringApplication.run(UptakeGeotabConnector::class.java, *args)
}
