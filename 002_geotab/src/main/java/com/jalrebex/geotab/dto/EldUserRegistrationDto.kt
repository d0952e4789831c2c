/*
 * Holds user registration fields for Jackson to map to and from JSON. The two Boolean flags are
 * read and written under the JSON keys given in their annotations, not under their Kotlin property
 * names.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every field is a non-null Kotlin type, and the user and device kinds are the UserType and
 * DeviceType enums.
 */
data class EldUserRegistrationDto(
    val emailAddress: String,
    val firstName: String,
    val lastName: String,
    val companyName: String,
    val companyAddress: String,
    val locale: String,
    val timezone: String,
    val carrierNumber: String,
    val employeeNo: String,
    val hosRuleSet: String,
    val type: UserType,
    val deviceType: DeviceType,
    val phoneNumber: String,
    @JsonProperty("isPersonalConveyanceEnabled")
    val personalConveyanceEnabled: Boolean,
    @JsonProperty("isYardMoveEnabled")
    val yardMoveEnabled: Boolean,
    val licenseNumber: String,
    val licenseProvince: String,
    val tenantCode: String,
    val geotabUsername: String,
)
