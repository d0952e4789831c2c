/*
 * Pairs a name with a viewport boundary rectangle.
 */
package com.jalrebex.geotab.dto

data class MapView(
    val name: String,
    val viewport: BoundaryRect
)
