/*
 * Enumerates five user roles; ordinals follow declaration order.
 */
package com.jalrebex.geotab.dto

enum class UserType {
    Admin,
    Supervisor,
    User,
    Driver,
    ReadOnly
}
