/*
 * Groups four integer fields, a, b, g and r, into one value.
 */
package com.jalrebex.geotab.dto

data class Color(
  val a: Int,
  val b: Int,
  val g: Int,
  val r: Int
)
