/*
 * Feed items of type T paired with the toVersion string returned with them.
 */
package com.jalrebex.geotab.dto

data class GetFeedResult<T>(val data: List<T>, val toVersion: String) {

}
