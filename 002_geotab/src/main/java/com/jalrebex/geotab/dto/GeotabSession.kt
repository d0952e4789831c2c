/*
 * Pairs credentials with a host name and builds the HTTPS API endpoint for calls.
 */
package com.jalrebex.geotab.dto

import java.net.URI
import java.time.Instant
import java.time.temporal.ChronoUnit

import org.springframework.web.util.UriComponentsBuilder

/**
 * Expiration defaults to thirteen days after construction.
 */
data class GeotabSession(val credentials: Credentials, val basePath: String, val expiration: Instant = Instant.now().plus(13L,ChronoUnit.DAYS))
{
    val pathUri: URI = UriComponentsBuilder.fromHttpUrl("https://${basePath}/apiv1").build().encode().toUri()
}
