/*
 * Search criteria for groups by id or name.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Unset id and name are omitted from serialized JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class GroupSearch(override val id: String? = null, val includeAllTrees: Boolean = false, val name: String? = null) : SearchBase(id = id)
