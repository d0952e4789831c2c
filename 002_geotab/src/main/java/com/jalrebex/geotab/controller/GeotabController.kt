/*
 * Serves the v1/geotab REST endpoints: opening Geotab sessions, proxying JSON calls to Geotab,
 * looking up the session's user, and creating tenant mappings, databases and users. Each handler
 * hands Geotab work to GeotabApiWrapper, stored-credential lookups to CredentialService and tenant
 * rows to DatabaseService. Token-based endpoints key everything by the auth token, and session
 * data is always read back from geotabApiWrapper with getSession(token). getGeotabUser,
 * callGeotabApi and queryGeotabApi first open a session when the token's current one is not valid,
 * so callers need not call /session beforehand. Failures surface as thrown exceptions, except the
 * empty 400 body in queryGeotabApi.
 */
package com.jalrebex.geotab.controller

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.jalrebex.geotab.dto.ControllerResponse
import com.jalrebex.geotab.dto.GeotabOnboardingDto
import com.jalrebex.geotab.dto.LoginResult
import com.jalrebex.geotab.dto.NewUserDto
import com.jalrebex.geotab.dto.TenantMappingDto
import com.jalrebex.geotab.dto.User
import com.jalrebex.geotab.dto.UserSearch
import com.jalrebex.geotab.remote.GeotabApiWrapper
import com.jalrebex.geotab.service.CredentialService
import com.jalrebex.geotab.service.DatabaseService
import com.jalrebex.geotab.util.EldUserMapper
import com.jalrebex.geotab.util.GeotabConnectorException
import com.jalrebex.geotab.util.InvalidGeotabLoginException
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
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * The constructor-injected collaborators are the controller's only state, so it keeps no
 * per-request or per-session data of its own.
 */
@Api(value = "v1/geotab", description = "Geotab Api Controller")
@RestController
@RequestMapping(value = ["v1/geotab"], produces = [MediaType.APPLICATION_JSON_VALUE])
class GeotabController(@Autowired val objectMapper: ObjectMapper,
                       @Autowired val credentialService: CredentialService,
                       @Autowired val geotabApiWrapper: GeotabApiWrapper,
                       @Autowired val databaseService: DatabaseService,
                       @Autowired val eldUserMapper: EldUserMapper)  {

    /**
     * A reusable type token, built once, that makes convertValue produce Map<String, Any?> with
     * its generic types kept. A bare Map::class would lose the key and value types.
     */
    private val callMapTypeRef = object : TypeReference<Map<String, Any?>>() {}

    @Throws(GeotabConnectorException::class)
    @Monitor
    @ApiOperation("Begins a new session for the given token and returns it. If a previous sessions exists, it is removed first")
    @ApiImplicitParams(ApiImplicitParam(dataType = "string", name = "token", paramType = "form", value = "Auth Service JWT", required = true),
        ApiImplicitParam(dataType = "string", name = "impersonate_username", paramType = "form", value = "Uptake user to impersonate", required = false))
    @ApiResponses(ApiResponse(code = 200, response = LoginResult::class, message = "New session created"),
                  ApiResponse(code = 400, response = ErrorResponse::class, message = "Error authenticating with Geotab"),
                  ApiResponse(code = 500, response = ErrorResponse::class, message = "Connector error"))
    @PostMapping("/session")
    fun newSession(@RequestParam token: String,
                   @RequestParam(value = "impersonate_username") impersonateUsername: String?) : ResponseEntity<LoginResult> {
        // resetUser and clearSession run before newSession to honour the operation's contract that
        // any earlier session for this token is removed first. getSession on the following lines
        // then reads the session just created.
        geotabApiWrapper.resetUser(token)
        geotabApiWrapper.clearSession(token)
        geotabApiWrapper.newSession(token, impersonateUsername)
        // The session is fetched after creation, and only its credentials and basePath are copied
        // into the LoginResult.
        val session = geotabApiWrapper.getSession(token)
        return ResponseEntity(LoginResult(session.credentials, session.basePath), null, HttpStatus.OK)
    }

    @Throws(GeotabConnectorException::class)
    @Monitor
    @ApiOperation("Begins a new session for the given Geotab user and returns it, does no caching of session")
    @ApiImplicitParams(ApiImplicitParam(dataType = "string", name = "username", paramType = "form", value = "Geotab User Name", required = true),
        ApiImplicitParam(dataType = "string", name = "database", paramType = "form", value = "Geotab Database", required = true))
    @ApiResponses(ApiResponse(code = 200, response = LoginResult::class, message = "New session created"),
                  ApiResponse(code = 400, response = ErrorResponse::class, message = "Error authenticating with Geotab"),
                  ApiResponse(code = 401, response = ErrorResponse::class, message = "Invalid Geotab credentials"),
                  ApiResponse(code = 500, response = ErrorResponse::class, message = "Connector error"))
    @PostMapping("/session/internal")
    fun newInternalSession(@RequestParam username: String,
                   @RequestParam database: String) : ResponseEntity<LoginResult> {
        // Looks up stored credentials for this Geotab username and database pair. The token-keyed
        // session calls are not used here, matching the "no caching" description.
        val credentials = credentialService.getCredentialsByGeotabUser(username, database)

        // A null lookup means no stored credentials exist for the pair. That case throws
        // InvalidGeotabLoginException carrying the username instead of returning a response body.
        return if (null != credentials){
            // The LoginResult from authenticateWithCredentials is returned unchanged with status
            // 200.
            val loginResult = geotabApiWrapper.authenticateWithCredentials(credentials)
            ResponseEntity(loginResult, null, HttpStatus.OK)
        }
        else{
            throw InvalidGeotabLoginException(username)
        }
    }

    @Throws(GeotabConnectorException::class)
    @Monitor
    @ApiOperation("Returns the geotab user associated with the token, creates a session if needed")
    @ApiImplicitParams(ApiImplicitParam(dataType = "string", name = "token", paramType = "form", value = "Auth Service JWT", required = true))
    @ApiResponses(ApiResponse(code = 200, response = User::class, message = "Geotab user associated with session"),
                  ApiResponse(code = 400, response = ErrorResponse::class, message = "Error requesting User entity from Geotab"),
                  ApiResponse(code = 404, response = ErrorResponse::class, message = "Entity not found"),
                  ApiResponse(code = 500, response = ErrorResponse::class, message = "Connector error"))
    @GetMapping("/session/user")
    fun getGeotabUser(@RequestParam token: String) : ResponseEntity<User> {
        // When the session is invalid, it is reopened with the token alone and no impersonation
        // argument. A still-valid session is reused as-is.
        if (!geotabApiWrapper.isValidSession(token)) {
            geotabApiWrapper.newSession(token)
        }
        val session = geotabApiWrapper.getSession(token)
        // The search matches on the userName held in the session's credentials, so the user
        // returned is the one the session logged in as.
        val search = UserSearch(name = session.credentials.userName)

        // firstOrNull takes the first entity or null. An empty result therefore yields a 200 with
        // a null body, not a 404.
        return ResponseEntity(geotabApiWrapper.getEntity(token, 1, search, User::class.java).firstOrNull(), null, HttpStatus.OK)
    }

    @Throws(GeotabConnectorException::class)
    @Monitor
    @Deprecated("Please use the /query endpoint to proxy json calls to Geotab")
    @ApiOperation("Sends payload to Geotab and returns the entire json response, requires a valid authentication token")
    @ApiImplicitParams(ApiImplicitParam(dataType = "string", name = "token", paramType = "form", value = "Auth Service JWT", required = true),
                       ApiImplicitParam(dataType = "object", name = "content", paramType = "form", value = "Query to proxy to Geotab", required = true))
    @ApiResponses(ApiResponse(code = 200, response = Map::class, message = "Geotab json response"),
                  ApiResponse(code = 401, response = Map::class, message = "Token is invalid"),
                  ApiResponse(code = 404, response = Map::class, message = "Unable to contact Geotab Api"),
                  ApiResponse(code = 500, response = Map::class, message = "Error querying Geotab Api"))
    @PostMapping("/call")
    fun callGeotabApi(@RequestParam token: String,
                      @RequestParam content: String) : ResponseEntity<Map<String, Any?>> {
        // Same on-demand session opening as getGeotabUser, so the proxied call runs under a
        // session that passed isValidSession or was just created.
        if (!geotabApiWrapper.isValidSession(token)) {
            geotabApiWrapper.newSession(token)
        }
        // content arrives as a raw JSON string form parameter. Text that is not valid JSON makes
        // readTree throw before Geotab is contacted.
        val json = objectMapper.readTree(content)
        // The deep copy is typed as ObjectNode, so content must be a JSON object. An array or
        // scalar fails this cast.
        val node = json.deepCopy<ObjectNode>()
        val response = geotabApiWrapper.callApiWithObjectNode(token, node)
        // Geotab's response tree is converted into a plain map through callMapTypeRef and returned
        // whole with status 200.
        return ResponseEntity(objectMapper.convertValue(response, callMapTypeRef), null, HttpStatus.OK)
    }

    @Throws(GeotabConnectorException::class)
    @Monitor
    @ApiOperation("Sends payload to Geotab and returns the entire json response, requires a valid authentication token")
    @ApiImplicitParams(ApiImplicitParam(dataType = "string", name = "token", paramType = "query", value = "Auth Service JWT", required = true),
        ApiImplicitParam(dataType = "object", name = "content", paramType = "body", value = "Query to proxy to Geotab", required = true))
    @ApiResponses(ApiResponse(code = 200, response = Map::class, message = "Geotab json response"),
        ApiResponse(code = 401, response = Map::class, message = "Token is invalid"),
        ApiResponse(code = 404, response = Map::class, message = "Unable to contact Geotab Api"),
        ApiResponse(code = 500, response = Map::class, message = "Error querying Geotab Api"))
    @PostMapping("/query")
    fun queryGeotabApi(@RequestParam token: String,
                      @RequestBody content: Map<String, Any>) : ResponseEntity<Map<String, Any?>> {
        // Same on-demand session opening as the other token endpoints.
        if (!geotabApiWrapper.isValidSession(token)) {
            geotabApiWrapper.newSession(token)
        }
        // The request body is bound as a Map and turned into a Jackson tree, so the payload
        // reaches Geotab as a JSON object.
        val node = objectMapper.valueToTree<JsonNode>(content)
        return if (node != null){
            val json = node.deepCopy<ObjectNode>()
            // The copied ObjectNode is sent through the same callApiWithObjectNode path used by
            // /call, so both endpoints reach Geotab the same way.
            val response = geotabApiWrapper.callApiWithObjectNode(token, json)
            ResponseEntity(objectMapper.convertValue(response, callMapTypeRef), null, HttpStatus.OK)
        }
        else{
            // When no tree is produced, the endpoint answers 400 with an empty map rather than
            // throwing.
            ResponseEntity(mapOf(), HttpStatus.BAD_REQUEST)
        }
    }

    @Monitor
    @ApiOperation("Inserts a new tenant Goetab database pair")
    @ApiImplicitParams(ApiImplicitParam(dataType = "TenantMappingDto", name = "mapping", paramType = "body", value = "Mapping information", required = true))
    @ApiResponses(ApiResponse(code = 201, response = ControllerResponse::class, message = "New tenant mapping created"),
                  ApiResponse(code = 500, response = ErrorResponse::class, message = "DB Error"))
    @PostMapping("/tenant")
    fun createTenantMapping(@RequestBody mapping: TenantMappingDto) : ResponseEntity<ControllerResponse<Boolean>> {
        // tenantId, tenantCode and name pass from the body straight to addTenant. The 201 with
        // true is returned only after addTenant returns normally.
        databaseService.addTenant(mapping.tenantId, mapping.tenantCode, mapping.name)
        return ResponseEntity(ControllerResponse(true), HttpStatus.CREATED)
    }

    /**
     * Creates a new Geotab database
     */
    @Monitor
    @ApiOperation("Creates a new Geotab database")
    @ApiImplicitParams(ApiImplicitParam(dataType = "GeotabOnboardingDto", name = "mapping", paramType = "body", value = "Mapping information", required = true))
    @ApiResponses(ApiResponse(code = 201, response = ControllerResponse::class, message = "New database created"),
        ApiResponse(code = 500, response = ErrorResponse::class, message = "DB Error"))
    @PostMapping("/database")
    fun createDatabase(@RequestBody mapping: GeotabOnboardingDto) : ResponseEntity<ControllerResponse<Boolean>> {
        // The whole onboarding DTO goes to createDatabase. The 201 response carries no details of
        // the database created.
        geotabApiWrapper.createDatabase(mapping)
        return ResponseEntity(ControllerResponse(true), HttpStatus.CREATED)
    }

    /**
     * Adds a user to a geotab database
     */
    @Monitor
    @ApiOperation("Adds a user to a geotab database")
    @ApiImplicitParams(ApiImplicitParam(dataType = "NewUserDto", name = "newUserDto", paramType = "body", value = "User info", required = true))
    @ApiResponses(ApiResponse(code = 201, response = ControllerResponse::class, message = "New user created"),
        ApiResponse(code = 500, response = ErrorResponse::class, message = "DB Error"))
    @PostMapping("/user")
    fun createUser(@RequestBody newUserDto: NewUserDto) : ResponseEntity<ControllerResponse<Boolean>> {
        // The Geotab user is built from the ELD registration data plus the password from
        // userInfoDto. The database named in userInfoDto then picks where addUser creates it.
        val geotabUser = eldUserMapper.toUser(newUserDto.eldUserRegistrationDto, newUserDto.userInfoDto.password)
        geotabApiWrapper.addUser(geotabUser, newUserDto.userInfoDto.database)
        return ResponseEntity(ControllerResponse(true), HttpStatus.CREATED)
    }
}
