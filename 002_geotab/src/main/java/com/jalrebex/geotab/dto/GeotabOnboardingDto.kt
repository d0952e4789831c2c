/*
 * Pairs a company's details with a database name for onboarding.
 */
package com.jalrebex.geotab.dto

data class GeotabOnboardingDto(
    val companyDetails: GeotabCompanyDto,
    val database: String
)
