/*
 * Copies an ELD registration field by field into the Geotab User that is sent in an Add call, with
 * the password supplied separately by the caller.
 */
package com.jalrebex.geotab.util

import com.jalrebex.geotab.dto.EldUserRegistrationDto
import com.jalrebex.geotab.dto.User
import com.jalrebex.geotab.dto.UserType
import org.springframework.stereotype.Component

/**
 * Maps an ELD user registration to the Geotab User that is added to the database.
 */
@Component
class EldUserMapper {

    /**
     * The user is named after geotabUsername. isDriver is true only for UserType.Driver and false
     * for every other type. locale and timezone become language and timeZoneId.
     */
    fun toUser(registration: EldUserRegistrationDto, password: String) = User(
        name = registration.geotabUsername,
        password = password,
        firstName = registration.firstName,
        lastName = registration.lastName,
        companyName = registration.companyName,
        companyAddress = registration.companyAddress,
        carrierNumber = registration.carrierNumber,
        employeeNo = registration.employeeNo,
        hosRuleSet = registration.hosRuleSet,
        isDriver = registration.type == UserType.Driver,
        isPersonalConveyanceEnabled = registration.personalConveyanceEnabled,
        isYardMoveEnabled = registration.yardMoveEnabled,
        licenseNumber = registration.licenseNumber,
        licenseProvince = registration.licenseProvince,
        language = registration.locale,
        timeZoneId = registration.timezone
    )
}
