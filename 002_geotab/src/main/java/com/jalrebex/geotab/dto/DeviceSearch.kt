/*
 * Carries device search criteria in which every field defaults to null, so callers set only the
 * filters they need by name.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonInclude
import java.time.Instant

/**
 * NON_NULL makes Jackson drop unset fields, so DeviceSearch(name = "x") serializes with just the
 * name property.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class DeviceSearch(
    override val id: String? = null,
    val comment: String? = null,
    val deviceType: DeviceType? = null,
    val fromDate: Instant? = null,
    val groups: List<GroupSearch>? = null,
    val licensePlate: String? = null,
    val name: String? = null,
    val serialNumber: String? = null,
    val toDate: Instant? = null,
    val vehicleIdentificationNumber: String? = null
) : SearchBase(id)
