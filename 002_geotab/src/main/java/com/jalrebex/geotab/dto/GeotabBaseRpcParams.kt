package com.jalrebex.geotab.dto

/**
 * Base class for parameters in Geotab JSON-RPC calls.
 */
abstract class GeotabBaseRpcParams
