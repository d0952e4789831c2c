/*
 * Open base type carrying an optional, overridable id that defaults to null.
 */
package com.jalrebex.geotab.dto

open class SearchBase(
    open val id: String? = null,
)
