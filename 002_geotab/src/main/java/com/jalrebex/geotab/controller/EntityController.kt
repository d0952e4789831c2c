/*
 * Exposes REST endpoints under v1/entity that add and delete Geotab users by forwarding the
 * caller's token to GeotabApiWrapper. Adding passes the request body to addEntity and answers 201
 * with the returned value wrapped in ControllerResponse. Deleting first searches by login name,
 * answers 404 when no user with an id is found, and otherwise removes the user by that id,
 * answering 204, or 500 when removal throws GeotabErrorResponseException. Any other exception
 * leaves these methods and is handled by exception advice such as GeotabConnectorExceptionHandler.
 */
package com.jalrebex.geotab.controller

import com.jalrebex.geotab.dto.ControllerResponse
import com.jalrebex.geotab.dto.User
import com.jalrebex.geotab.dto.UserSearch
import com.jalrebex.geotab.remote.GeotabApiWrapper
import com.jalrebex.geotab.util.GeotabErrorResponseException
import com.jalrebex.scrutiny.aspects.annotations.Monitor
import io.swagger.annotations.Api
import io.swagger.annotations.ApiImplicitParam
import io.swagger.annotations.ApiImplicitParams
import io.swagger.annotations.ApiOperation
import io.swagger.annotations.ApiResponse
import io.swagger.annotations.ApiResponses
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * Controller methods to add and delete entities from a Geotab database
 *
 */
@Api("Geotab Entity Controller")
@RestController
@RequestMapping("v1/entity")
class EntityController (@Autowired val geotabApiWrapper: GeotabApiWrapper){

  @Monitor
  @ApiOperation(value ="Adds a user to a Geotab Database")
  @ApiImplicitParams(
    ApiImplicitParam(dataType = "string", paramType = "query", required = true, value = "Auth Service JWT", name = "token"),
    ApiImplicitParam(dataType = "User", paramType = "body", required = true, value = "Geotab User to be added", name = "user")
  )
  /**
   * These Swagger annotations only document the endpoint and do not change what the method
   * returns; ErrorResponse is the data class in this package.
   */
  @ApiResponses(
    ApiResponse(code = 201, response = ControllerResponse::class, message = "New user created in token users Geotab database"),
    ApiResponse(code = 500, response = ErrorResponse::class, message = "Error adding user to Geotab")
  )
  /**
   * Only JSON requests reach this method, and a body that cannot be bound to User raises
   * HttpMessageNotReadableException, which the advice turns into a 400 before this code runs.
   */
  @PostMapping(consumes = [MediaType.APPLICATION_JSON_VALUE], value = ["/user"])
  fun addUser(@RequestParam token: String, @RequestBody user: User) : ResponseEntity<ControllerResponse<String>> {
    // The token is passed through unchanged, and no exception is caught here, so any failure from
    // addEntity propagates to the advice and is mapped by its type.
    val userId = geotabApiWrapper.addEntity(token, user)
    return ResponseEntity(ControllerResponse(userId), HttpStatus.CREATED)
  }

  @Monitor
  @ApiOperation(value ="Deletes a user from a Geotab Database")
  @ApiImplicitParams(
    ApiImplicitParam(dataType = "string", paramType = "query", required = true, value = "Auth Service JWT", name = "token"),
    ApiImplicitParam(dataType = "string", paramType = "query", required = true, value = "Login name of the Geotab user to delete", name = "username")
  )
  @ApiResponses(
    ApiResponse(code = 204, response = ControllerResponse::class, message = "User was successfully deleted from Geotab"),
    ApiResponse(code = 404, message = "User to delete was not found"),
    ApiResponse(code = 500, response = ErrorResponse::class, message = "Error deleting user from Geotab")
  )
  /**
   * The username comes from the path while the token stays a query parameter, e.g. DELETE
   * v1/entity/user/driver1?token=<jwt>.
   */
  @DeleteMapping("/user/{username}")
  fun deleteUser(@RequestParam token: String, @PathVariable("username") username: String) : ResponseEntity<ControllerResponse<String>> {
    // Only the username is set, so the lookup matches on login name alone.
    val userSearch = UserSearch(name = username)
    // firstOrNull yields null when the search returns no users, and the when below treats that the
    // same as a match with no id.
    val existingUser = geotabApiWrapper.getEntity(token, 1, userSearch, User::class.java).firstOrNull()
    // Branching on the id rather than on the user means a match whose id is null also answers 404,
    // so removeEntity is only reached with a non-null id.
    return when (existingUser?.id) {
      null -> ResponseEntity(ControllerResponse("User $username not found"), HttpStatus.NOT_FOUND)
      else -> {
        try {
          // A new User built from just the found id is sent for removal, not the object the search
          // returned.
          geotabApiWrapper.removeEntity(token, User(existingUser?.id))
          ResponseEntity(ControllerResponse("User successfully deleted"), HttpStatus.NO_CONTENT)
        } catch (ex: GeotabErrorResponseException) {
          // Only GeotabErrorResponseException becomes this 500 body; any other exception from
          // removeEntity propagates to the advice.
          ResponseEntity(ControllerResponse("Failed to delete user id ${existingUser?.id}"), HttpStatus.INTERNAL_SERVER_ERROR)
        }
      }
    }
  }

}
