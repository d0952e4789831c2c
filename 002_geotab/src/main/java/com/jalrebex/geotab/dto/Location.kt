/*
 * Wraps a single Point as the location value.
 */
package com.jalrebex.geotab.dto

data class Location(val location: Point) {
}
