/*
 * Links a device to a trailer between the activeFrom and activeTo strings.
 */
package com.jalrebex.geotab.dto

data class TrailerAttachment(
    override val id: String?,
    val activeFrom: String,
    val activeTo: String,
    val device: Device,
    val trailer: Trailer,
    val version: String,
) : EntityBase(id)
