/*
 * Parameters for an RPC call: credentials, type name and entity.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * A null typeName or entity is left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class MutateCallParams(
    val credentials: Credentials,
    val typeName: String?,
    val entity: EntityBase?
) : GeotabBaseRpcParams()
