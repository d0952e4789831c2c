/*
 * Holds one platform user record as an immutable data class that Jackson maps from JSON. Every
 * field except id is nullable and defaults to null, so a partial payload still yields an instance.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.util.UUID

/**
 * Unknown JSON properties are ignored instead of failing the mapping. An instance built without an
 * id gets a fresh random UUID string, so two such instances differ even with identical other
 * fields, because data class equality compares id too.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PlatformUserDto(
        val id: String = UUID.randomUUID().toString(),
        val createdDate: String? = null,
        val modifiedDate: String? = null,
        val passwordReset: Boolean? = null,
        val locked: Boolean? = null,
        val emailVerified: Boolean? = null,
        val emailVerificationToken: MutableMap<String, Any?>? = null,
        val enabled: Boolean? = null,
        val displayName: String? = null,
        val firstName: String? = null,
        val lastName: String? = null,
        val emailAddress: String? = null,
        val name: String? = null,
        val details: MutableMap<String, Any?>? = null,
        val settings: MutableMap<String, Any?>? = null,
        val roleNames: MutableList<String>? = null,
        val organizationName: String? = null,
        val organizationId: String? = null,
        val type: String? = null,
        val securityGroups: MutableList<String>? = null,
        val readSecurityGroups: MutableList<String>? = null,
        val writeSecurityGroups: MutableList<String>? = null,
        val adminSecurityGroups: MutableList<String>? = null,
        val deleteSecurityGroups: MutableList<String>? = null,
        val passwordExpired: Boolean? = null,
        val organization: String? = null,
        val password: String? = null,
)
