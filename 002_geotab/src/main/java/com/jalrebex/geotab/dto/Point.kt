package com.jalrebex.geotab.dto

/**
 * A coordinate: x is the longitude and y the latitude.
 */
data class Point(val x: Double, val y: Double)
