/*
 * Search criteria for trailers by id, name or groups.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Unset (null) criteria are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class TrailerSearch(
    override val id: String? = null,
    val groups: List<GroupSearch>? = null,
    val name: String? = null,
) : SearchBase(id)
