/*
 * Company and contact details nested in onboarding; only comments and signUpForNews have defaults.
 */
package com.jalrebex.geotab.dto

data class GeotabCompanyDto(
    val comments: String? = null,
    val companyName: String,
    val firstName: String,
    val lastName: String,
    val fleetSize: Int,
    val phoneNumber: String,
    val resellerName: String,
    val signUpForNews: Boolean = false
)
