/*
 * Retry settings: number of attempts, initial delay, and the multiplier applied to each later
 * delay.
 */
package com.jalrebex.geotab.config

class RetryConfig(
	var attempt: Int = 3,
	var delay: Long = 5_000,
	var multiplier: Double = 2.0
)
