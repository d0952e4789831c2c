/*
 * Groups user info and ELD registration data for one new user.
 */
package com.jalrebex.geotab.dto

data class NewUserDto(
    val userInfoDto: UserInfoDto,
    val eldUserRegistrationDto: EldUserRegistrationDto
)
