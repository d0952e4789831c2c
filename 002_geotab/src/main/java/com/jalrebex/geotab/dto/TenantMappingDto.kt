/*
 * Holds a tenant's id, code and name as one immutable record.
 */
package com.jalrebex.geotab.dto

data class TenantMappingDto(
    val tenantId: String,
    val tenantCode: String,
    val name: String,
)
