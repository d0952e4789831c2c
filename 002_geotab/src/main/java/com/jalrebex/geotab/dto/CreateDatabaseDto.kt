/*
 * Bundles company details with the database name, user name and password.
 */
package com.jalrebex.geotab.dto

data class CreateDatabaseDto (
  val companyDetails: GeotabCompanyDto,
  val database: String,
  val userName: String,
  val password: String
)
