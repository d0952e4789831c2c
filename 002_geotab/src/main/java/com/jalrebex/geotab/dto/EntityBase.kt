/*
 * Base type for entities with a nullable id that subclasses may override.
 */
package com.jalrebex.geotab.dto

abstract class EntityBase(open val id: String?)
