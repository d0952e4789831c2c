/*
 * Search criteria for trailer attachments by id, time range, device or trailer.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonInclude
import java.time.Instant

/**
 * Jackson leaves null fields out, so only the filters that were set get serialized.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class TrailerAttachmentSearch(
    override val id: String? = null,
    val activeFrom: Instant? = null,
    val activeTo: Instant? = null,
    val deviceSearch: DeviceSearch? = null,
    val trailerSearch: TrailerSearch? = null,
) : SearchBase(id)
