/*
 * Gives String the alias DatabaseUUID; values stay plain, unchecked strings.
 */
package com.jalrebex.geotab.domain

typealias DatabaseUUID = String
