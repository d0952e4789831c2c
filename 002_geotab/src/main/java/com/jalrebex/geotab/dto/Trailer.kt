/*
 * Trailer record with its groups, optional id, comment and version.
 */
package com.jalrebex.geotab.dto

data class Trailer(
    override val id: String?,
    val comment: String?,
    val groups: List<Group>,
    val name: String,
    val version: String,
) : EntityBase(id)
