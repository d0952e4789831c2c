/*
 * Carries one duty status log record, nesting the User, Device, Location and Annotation types for
 * related data.
 */
package com.jalrebex.geotab.dto

import java.time.Instant

/**
 * Every property is nullable, so any value left out stays null; id overrides the id in EntityBase
 * and is also passed to its constructor.
 */
data class DutyStatusLog(
    override val id: String?,
    val annotations: List<Annotation>?,
    val coDrivers: List<User>?,
    val dateTime: Instant?,
    val device: Device?,
    val distanceSinceLastCoordinate: Int?,
    val driver: User?,
    val editDateTime: Instant?,
    val engineHours: Int?,
    val eventCode: Int?,
    val eventRecordStatus: Int?,
    val eventType: Int?,
    val location: Location?,
    val malfunction: String?,
    val odometer: Int?,
    val origin: String?,
    val parentId: String?,
    val sequence: String?,
    val state: String?,
    val status: String?,
    val verifyDateTime: String?,
    val version: String?
) : EntityBase(id)
