/*
 * Serves the v1/mappings endpoints that read and create links between an Uptake user and stored
 * Geotab credentials, with both handlers delegating to CredentialService. A lookup returns the
 * stored mapping or a 404. A create cleans the incoming mapping with DataSanitizeUtil first, then
 * stores it only when a password is supplied.
 */
package com.jalrebex.geotab.controller

import com.jalrebex.geotab.dto.ControllerResponse
import com.jalrebex.geotab.dto.EldMappingDto
import com.jalrebex.geotab.service.CredentialService
import com.jalrebex.geotab.util.DataSanitizeUtil
import com.jalrebex.geotab.util.GeotabConnectorException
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
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@Api(value = "v1/mappings", description = "Uptake to Geotab Mappings Controller")
@RestController
@RequestMapping(value = ["v1/mappings"], produces = [MediaType.APPLICATION_JSON_VALUE])
class MappingsController(@Autowired val credentialService: CredentialService) {

    @Monitor
    @ApiOperation("Returns the eld mapping information for the user")
    @ApiImplicitParams(ApiImplicitParam(dataType = "string", value = "Uptake Username", required = true, paramType = "path", name = "name"))
    @ApiResponses(ApiResponse(code = 200, response = EldMappingDto::class, message = "User eld mapping data"),
            ApiResponse(code = 404, response = EldMappingDto::class, message = "User not found"),
            ApiResponse(code = 500, response = ErrorResponse::class, message = "Connector error"))
    @GetMapping("/credential/{name}")
    fun getUserMapping(@PathVariable("name") username: String) : ResponseEntity<EldMappingDto>{
        // The mapping is looked up by the Uptake username taken from the path segment.
        val mapping = credentialService.getMappingByUptakeUser(username)
        // A null lookup becomes a 404 with an empty body. Otherwise the mapping itself is returned
        // with status 200.
        return mapping?.let { ResponseEntity(it, null, HttpStatus.OK) } ?: ResponseEntity<EldMappingDto>(null, null, HttpStatus.NOT_FOUND)
    }

    @Monitor
    @ApiOperation("Inserts a new mapping of an Uptake user to a Geotab user")
    @ApiImplicitParams(ApiImplicitParam(dataType = "EldMappingDto", name = "mapping", paramType = "body", value = "Mapping information", required = true))
    @ApiResponses(ApiResponse(code = 201, response = ControllerResponse::class, message = "New credential mapping created"),
        ApiResponse(code = 500, response = ErrorResponse::class, message = "DB Error"))
    @PostMapping("/credential")
    fun createEldMapping(@RequestBody mapping: EldMappingDto) : ResponseEntity<ControllerResponse<Boolean>> {
        // Sanitizing runs before the password check, and every stored field except the password is
        // read from sanitizedMapping.
        val sanitizedMapping = DataSanitizeUtil.Factory.sanitize(mapping)
        // The password is read from the received mapping, not sanitizedMapping. When it is null,
        // GeotabConnectorException with BAD_REQUEST is thrown and insertCredentials is never
        // called.
        mapping.password?.let { password ->
            credentialService.insertCredentials(sanitizedMapping.tenantCode, sanitizedMapping.database, sanitizedMapping.uptakeUserId, sanitizedMapping.uptakeUsername, sanitizedMapping.geotabUsername, password)
        } ?: throw GeotabConnectorException(HttpStatus.BAD_REQUEST, "No password supplied for mapping")

        // This point is reached only after insertCredentials returns, so a 201 with true means the
        // credentials were handed to the service.
        return ResponseEntity(ControllerResponse(true), HttpStatus.CREATED)
    }
}
