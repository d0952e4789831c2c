/*
 * Carries a database name and password as two required strings.
 */
package com.jalrebex.geotab.dto

data class UserInfoDto(
    val database: String,
    val password: String,
)
