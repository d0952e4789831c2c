/*
 * Models a user record as a Jackson-mapped data class whose properties are all nullable and
 * default to null, so callers build partial users with named arguments and set only what they
 * need. The id is passed to the EntityBase constructor and also overrides its id property. Most
 * properties are read-only, but isDriver, name, password, securityGroups and driverGroups are vars
 * that can be reassigned after construction. Each Boolean property whose name starts with "is" has
 * its getter annotated with the full name, so its JSON key keeps the "is" prefix instead of being
 * left to Jackson's getter-name rules.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Null properties are left out when serializing. For example, User(name = "x") writes none of the
 * other fields declared here, so unset fields never appear as explicit nulls in the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class User(
    override val id: String? = null,
    val acceptedEULA: Int? = null ,
    val activeDashboardReports: List<String>? = null ,
    val activeFrom: String? = null ,
    val activeTo: String? = null ,
    val authorityAddress: String? = null ,
    val authorityName: String? = null ,
    val availableDashboardReports: List<String>? = null ,
    val cannedResponseOptions: List<String>? = null ,
    val carrierNumber: String? = null ,
    val changePassword: Boolean? = null,
    val comment: String? = null ,
    val companyAddress: String? = null ,
    val companyGroups: List<Group>? = null ,
    val companyName: String? = null ,
    val dateFormat: String? = null ,
    val defaultGoogleMapStyle: String? = null ,
    val defaultHereMapStyle: String? = null ,
    val defaultMapEngine: String? = null ,
    val defaultOpenStreetMapStyle: String? = null ,
    val defaultPage: String? = null ,
    val designation: String? = null ,
    val employeeNo: String? = null ,
    val firstDayOfWeek: String? = null ,
    val firstName: String? = null ,
    val fuelEconomyUnit: String? = null ,
    val hosRuleSet: String? = null ,
    @get:JsonProperty("isDriver")
    var isDriver: Boolean? = null,
    @get:JsonProperty("isEULAAccepted")
    val isEULAAccepted: Boolean? = null,
    @get:JsonProperty("isLabsEnabled")
    val isLabsEnabled: Boolean? = null,
    @get:JsonProperty("isMetric")
    val isMetric: Boolean? = null,
    @get:JsonProperty("isNewsEnabled")
    val isNewsEnabled: Boolean? = null,
    @get:JsonProperty("isPersonalConveyanceEnabled")
    val isPersonalConveyanceEnabled: Boolean? = null,
    @get:JsonProperty("isYardMoveEnabled")
    val isYardMoveEnabled: Boolean? = null,
    val language: String? = null ,
    val lastAccessDate: String? = null ,
    val lastName: String? = null ,
    val licenseNumber: String? = null ,
    val licenseProvince: String? = null ,
    val mapViews: List<MapView>? = null ,
    val menuCollapsedNotified: Boolean? = null,
    var name: String? = null ,
    var password: String? = null ,
    val privateUserGroups: List<Group>? = null ,
    val reportGroups: List<Group>? = null ,
    var securityGroups: List<Group>? = null ,
    var driverGroups: List<Group>? = null,
    val showClickOnceWarning: Boolean? = null,
    val timeZoneId: String? = null ,
    val zoneDisplayMode: String? = null ,
    val userAuthenticationType: String? = null,
    val viewDriversOwnDataOnly: Boolean? = null
) : EntityBase(id)
