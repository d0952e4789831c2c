/*
 * Holds one device record as read-only values, with every field nullable; flags, plans and work
 * time stay as raw Jackson JsonNode trees rather than typed fields.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.databind.JsonNode
import java.time.Instant

/**
 * The overridden id is the same value passed up to EntityBase.
 */
data class Device(
    override val id: String?,
    val activeFrom: Instant?,
    val activeTo: Instant?,
    val comment: String?,
    val deviceFlags: JsonNode?,
    val devicePlans: JsonNode?,
    val deviceType: DeviceType?,
    val groups: List<Group>?,
    val hardwareId: Int?,
    val name: String?,
    val productId: Int?,
    val serialNumber: String?,
    val timeZoneId: String?,
    val workTime: JsonNode?
) : EntityBase(id)
