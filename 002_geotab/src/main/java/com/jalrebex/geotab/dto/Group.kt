/*
 * Group entity with nested child groups, an optional parent and descriptive fields.
 */
package com.jalrebex.geotab.dto

data class Group(override val id: String?, val children: List<Group>, val color: Color?, val comments: String?, val name: String?, val parent: Group?, val reference: String?): EntityBase(id = id)
