/*
 * Holds a rectangle's x and y position plus its height and width.
 */
package com.jalrebex.geotab.dto

data class BoundaryRect(
  val height: Double,
  val width: Double,
  val x: Double,
  val y: Double
)
