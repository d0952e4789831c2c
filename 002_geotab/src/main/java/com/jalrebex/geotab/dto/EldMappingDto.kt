/*
 * Links a tenant to a database and to a pair of usernames, with the password null unless one is
 * given.
 */
package com.jalrebex.geotab.dto

data class EldMappingDto(
    val tenantId: String,
    val tenantCode: String,
    val database: String,
    val uptakeUserId: String,
    val uptakeUsername: String,
    val geotabUsername: String,
    val password: String? = null
)
