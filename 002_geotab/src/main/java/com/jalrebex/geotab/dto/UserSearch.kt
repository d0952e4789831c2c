/*
 * Holds optional user search criteria passed to SearchBase; every property defaults to null.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonInclude
import java.time.Instant

/**
 * Jackson skips null properties, so only the criteria that were set are serialized.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class UserSearch(
    override val id: String? = null,
    val companyGroups: List<Group>? = null,
    val driverGroups: List<Group>? = null,
    val firstName: String? = null,
    val fromDate: Instant? = null,
    val isDriver: Boolean? = null,
    val keyId: String? = null,
    val lastName: String? = null,
    val name: String? = null,
    val serialNumber: String? = null,
    val toDate: Instant? = null
) : SearchBase(id)
