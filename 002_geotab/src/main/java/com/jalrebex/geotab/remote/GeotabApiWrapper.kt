/*
 * Wraps the Geotab API for callers that hold an auth token. Each token is resolved to a user id
 * through the auth client factory, and that id keys a cached Geotab session (credentials plus
 * server path) and an optional impersonated username. newSession must run before the entity
 * methods, because they look up the session with getSession and throw
 * UnauthorizedAuthTokenException when none exists. Each call is serialized to JSON and posted
 * through callApi and postForResponse, which either unwrap the result or throw the first reported
 * error; an InvalidUserException from the server makes callApi renew the session and resend once.
 * createDatabase and addUser instead post hand-built admin requests.
 */
package com.jalrebex.geotab.remote

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.jalrebex.auth.exception.HttpException
import com.jalrebex.geotab.config.ConnectorConfig
import com.jalrebex.geotab.dto.AddUserDto
import com.jalrebex.geotab.dto.CreateDatabaseDto
import com.jalrebex.geotab.dto.Credentials
import com.jalrebex.geotab.dto.EntityBase
import com.jalrebex.geotab.dto.ExecuteMultiCallParams
import com.jalrebex.geotab.dto.GeotabApiError
import com.jalrebex.geotab.dto.GeotabApiResponse
import com.jalrebex.geotab.dto.GeotabOnboardingDto
import com.jalrebex.geotab.dto.GeotabRequestDto
import com.jalrebex.geotab.dto.GeotabRpcCall
import com.jalrebex.geotab.dto.GeotabSession
import com.jalrebex.geotab.dto.GetCallParams
import com.jalrebex.geotab.dto.GetFeedCallParams
import com.jalrebex.geotab.dto.GetFeedResult
import com.jalrebex.geotab.dto.LoginResult
import com.jalrebex.geotab.dto.SearchBase
import com.jalrebex.geotab.dto.User
import com.jalrebex.geotab.service.AuthServiceFactoryBean
import com.jalrebex.geotab.service.CredentialService
import com.jalrebex.geotab.util.GeotabConnectorException
import com.jalrebex.geotab.util.GeotabErrorResponseException
import com.jalrebex.geotab.util.GeotabJsonProcessingException
import com.jalrebex.geotab.util.MissingCredentialsException
import com.jalrebex.geotab.util.UnauthorizedAuthTokenException
import java.net.URI
import java.time.Instant
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.retry.annotation.Backoff
import org.springframework.retry.annotation.Retryable
import org.springframework.stereotype.Service
import org.springframework.web.client.HttpStatusCodeException
import org.springframework.web.client.RestTemplate
import org.springframework.web.util.UriComponentsBuilder

/**
 * Spring creates one instance of this service, so the session maps below are shared by every
 * request thread.
 */
@Service
class GeotabApiWrapper(
    @Autowired
    val objectMapper: ObjectMapper,

    @Autowired
    val restTemplate: RestTemplate,

    @Autowired
    @Qualifier("authRestTemplate")
    val authRestTemplate: RestTemplate,

    @Autowired
    val connectorConfig: ConnectorConfig,

    @Autowired
    val credentialService: CredentialService,

    @Autowired
    val authFactory: AuthServiceFactoryBean,

    @Autowired
    val resultTypeFactory: GeotabResponseResultTypeFactory
) {
    private val geotabUri by lazy {
        UriComponentsBuilder.fromHttpUrl(connectorConfig.geotabHost)
            .build()
            .encode()
            .toUri()
    }

    /**
     * Admin credentials are read from the environment through SpEL, with a fallback when the
     * property is absent; the empty initializers are replaced by injection, and only
     * createDatabase and addUser use them.
     */
    @Value("#{environment['connector.config.geotab.admin.username'] ?: 'connector-admin@company.example'}")
    private val username: String = ""

    @Value("#{environment['connector.config.geotab.admin.password'] ?: '<admin-password>'}")
    private val password: String = ""

    // Requests of several users read and change these at once
    private val activeSessions: MutableMap<String, GeotabSession> = ConcurrentHashMap()

    /**
     * Maps a user id to the Geotab username whose stored credentials newSession uses instead of
     * the token's own user code. clearSession leaves this entry alone, so a renewed session keeps
     * impersonating until resetUser removes it.
     */
    private val activeImpersonations: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Passed by callApiWithObjectNode so that the response result is read as a raw JSON tree
     * rather than a typed DTO.
     */
    private val jsonNodeType: JavaType = objectMapper.typeFactory.constructType(JsonNode::class.java)

    // Something should be returned even if the server doesn't actually return anything.
    // This objects holds a spot for that.
    private val unknownError: GeotabApiError = GeotabApiError(
        "Unknown",
        "No error information available"
    )

    // Regex to more easily match password and session id fields in the JSON to avoid logging them
    private val passwordRegex = "\"(password|sessionId)\"\\s*:\\s*\"[^\"]+\"".toRegex()

    companion object {
        val log: Logger = LoggerFactory.getLogger(GeotabApiWrapper::class.java)
    }

    /**
     * A missing map entry makes the !! throw, and that is turned into
     * UnauthorizedAuthTokenException. getTokenUserId can also throw that same exception, when the
     * auth client rejects the token.
     */
    fun getSession(token: String): GeotabSession {
        try {
            return activeSessions[getTokenUserId(token)]!!
        } catch (npe: NullPointerException) {
            throw UnauthorizedAuthTokenException("No active Geotab session")
        }
    }

    /**
     * Returns the impersonated name that was removed, or null; the next newSession then
     * authenticates as the token's own user.
     */
    fun resetUser(token: String): String? {
        return activeImpersonations.remove(getTokenUserId(token))
    }

    /**
     * Drops only the cached session and returns it or null; a following newSession is needed
     * before the entity methods work again.
     */
    fun clearSession(token: String): GeotabSession? {
        return activeSessions.remove(getTokenUserId(token))
    }

    fun isValidSession(token: String): Boolean {
        var userId = ""
        try {
            userId = getTokenUserId(token)
        } catch (ex: UnauthorizedAuthTokenException) {
            log.debug("Ignore as auth token may be expired")
        }
        // If the token cannot be resolved, userId stays empty. A session counts as valid only
        // while the current instant is before its stored expiration.
        return activeSessions.containsKey(userId) && Instant.now() < activeSessions[userId]!!.expiration
    }

    /**
     * The session is built from the login result's credentials and server path. An impersonation
     * is recorded only when a name is given, so an existing one is not overwritten by a plain
     * login.
     */
    private fun saveSession(userId: String, impersonationUsername: String?, loginResult: LoginResult) {
        activeSessions[userId] = GeotabSession(loginResult.credentials, loginResult.path)
        if (impersonationUsername != null) {
            activeImpersonations[userId] = impersonationUsername
        }
    }

    /**
     * Retries on GeotabConnectorException with exponential backoff; with the defaults of 3
     * attempts, a 5000 ms delay and a multiplier of 2, the waits are 5000 ms and then 10000 ms.
     */
    @Retryable(
        value = [GeotabConnectorException::class],
        maxAttemptsExpression = "\${connector.config.auth.retry.attempt:3}",
        backoff = Backoff(
            multiplierExpression = "\${connector.config.auth.retry.multiplier:2}",
            delayExpression = "\${connector.config.auth.retry.delay:5000}"
        )
    )
    /**
     * Returns early when a session already exists, so fresh credentials need clearSession first,
     * as callApi does. Example: with impersonation allowed and "alice" given, alice's stored
     * credentials are used and recorded; otherwise any earlier impersonation wins over the token's
     * user code.
     */
    fun newSession(token: String, impersonateUsername: String? = null) {
        val userId = getTokenUserId(token)
        if (activeSessions.containsKey(userId)) {
            return
        }
        // This local shadows the admin username field; it holds the token user's code.
        val username = getTokenUserCode(token)
        if (connectorConfig.doAllowImpersonation && impersonateUsername != null && impersonateUsername.isNotEmpty()) {
            saveSession(userId, impersonateUsername, authenticateByUsername(impersonateUsername))
        } else {
            val impersonation = activeImpersonations[userId] ?: username
            saveSession(userId, null, authenticateByUsername(impersonation))
        }
    }

    // Authenticate using the credentials stored for the given Uptake user
    fun authenticateByUsername(username: String): LoginResult {
        // The credentials are looked up by user name; a null result raises
        // MissingCredentialsException instead of attempting a login.
        val credentials = credentialService.getCredentialsByUptakeUser(username)
            ?: throw MissingCredentialsException(username)
        return authenticateWithCredentials(credentials)
    }

    // Authenticate using given username, password and database credentials
    @Retryable(
        value = [GeotabConnectorException::class],
        maxAttemptsExpression = "\${connector.config.auth.retry.attempt:3}",
        backoff = Backoff(
            multiplierExpression = "\${connector.config.auth.retry.multiplier:2}",
            delayExpression = "\${connector.config.auth.retry.delay:5000}"
        )
    )
    fun authenticateWithCredentials(credentials: Credentials): LoginResult {
        val rpcCall = GeotabRpcCallFactory.produce("Authenticate", credentials)

        val fallbackUrls = connectorConfig.auth.fallbackUrls
        val database = credentials.database
        val geotabHost = connectorConfig.geotabHost
        // A database listed in the configured fallback map authenticates against its own URL; any
        // other database uses the default Geotab host.
        val fallbackUrl = fallbackUrls.getOrDefault(database, geotabHost)

        val geotabTenantUri = UriComponentsBuilder.fromHttpUrl(fallbackUrl)
            .build()
            .encode()
            .toUri()

        // Empty token means to skip invalid session check
        return callApi(
            "",
            geotabTenantUri,
            formatCall(rpcCall),
            resultTypeFactory.produce(rpcCall.method),
            true,
            authRestTemplate
        )
    }

    fun getVersion(loginResult: LoginResult): String {
        val rpcCall = GeotabRpcCallFactory.produce("GetVersion", loginResult.credentials)
        val geotabTenantUri = UriComponentsBuilder.fromHttpUrl("https://" + loginResult.path + "/apiv1")
            .build()
            .encode()
            .toUri()
        return callApi(
            "",
            geotabTenantUri,
            formatCall(rpcCall),
            resultTypeFactory.produce(rpcCall.method)
        )
    }

    fun <T : EntityBase> getEntity(
        token: String,
        resultsLimit: Int?,
        search: SearchBase?,
        entityClass: Class<T>
    ): List<T> {
        // The entity methods share one pattern. The session credentials are embedded in the RPC
        // call, and the call is posted to the session's own pathUri. The result type is built from
        // the method and the entity class so that Jackson yields a List of T.
        val session = getSession(token)
        val resultType = resultTypeFactory.produce("Get", entityClass)
        val rpcCall = GeotabRpcCallFactory.produce("Get", session.credentials, entityClass, resultsLimit, search)
        return callApi(token, session.pathUri, formatCall(rpcCall), resultType)
    }

    fun <T : EntityBase> getEntityFeed(
        token: String,
        fromVersion: String?,
        resultsLimit: Int?,
        search: SearchBase?,
        entityClass: Class<T>
    ): GetFeedResult<T> {
        val session = getSession(token)
        val resultType = resultTypeFactory.produce("GetFeed", entityClass)
        // Like Get, but it also passes fromVersion, and the result type is built so that the
        // response is read as GetFeedResult of T.
        val rpcCall =
            GeotabRpcCallFactory.produce("GetFeed", session.credentials, entityClass, resultsLimit, search, fromVersion)
        return callApi(token, session.pathUri, formatCall(rpcCall), resultType)
    }

    fun addEntity(token: String, entity: EntityBase): String {
        val session = getSession(token)
        val rpcCall = GeotabRpcCallFactory.produce(
            "Add",
            session.credentials,
            entity.javaClass,
            entity = entity
        )
        // The result of Add is returned as a String, typed by the result type the factory produces
        // for "Add".
        return callApi(token, session.pathUri, formatCall(rpcCall), resultTypeFactory.produce(rpcCall.method))
    }

    fun removeEntity(token: String, entity: EntityBase) {
        val session = getSession(token)
        val rpcCall = GeotabRpcCallFactory.produce(
            "Remove",
            session.credentials,
            entity.javaClass,
            entity = entity
        )
        // Remove and Set discard their result, so Unit is the type argument.
        callApi<Unit>(token, session.pathUri, formatCall(rpcCall), resultTypeFactory.produce(rpcCall.method))
    }

    fun setEntity(token: String, entity: EntityBase) {
        val session = getSession(token)
        val rpcCall = GeotabRpcCallFactory.produce("Set", session.credentials, entity.javaClass, entity = entity)
        callApi<Unit>(token, session.pathUri, formatCall(rpcCall), resultTypeFactory.produce(rpcCall.method))
    }

    /**
     * Uses the given pathUri and adds no credentials, so each sub-call must already carry them.
     * The result array is read in the same order as multiCall.calls, so index i pairs each node
     * with the call that produced it.
     */
    fun executeMultiCall(token: String, pathUri: URI, multiCall: ExecuteMultiCallParams): Queue<Any> {
        // Create the multicall
        val rpcCall = GeotabRpcCall("ExecuteMultiCall", multiCall)

        // Call the API
        val resultNode = callApi<ArrayNode>(
            token, pathUri, formatCall(rpcCall), resultTypeFactory.produce(rpcCall.method)
        )

        // Split the result nodes by jsonrpc method param type
        val toRet = LinkedList<Any>()
        // For Get and GetFeed params, the entity class is found by reflection in the dto package;
        // for example, typeName "Device" resolves to com.jalrebex.geotab.dto.Device, and an
        // unknown name throws ClassNotFoundException.
        resultNode.forEachIndexed { i, node: JsonNode ->
            val entityClass = when (val params = multiCall.calls[i].params) {
                is GetFeedCallParams -> Class.forName("com.jalrebex.geotab.dto.${params.typeName}")
                is GetCallParams -> Class.forName("com.jalrebex.geotab.dto.${params.typeName}")
                else -> null
            }

            // asSubclass throws ClassCastException when the resolved class does not extend
            // EntityBase; other call types pass a null class.
            val resultType = resultTypeFactory.produce(multiCall.calls[i].method, entityClass?.asSubclass(EntityBase::class.java))
            // A null converted value is stored as Unit, because the returned queue holds non-null
            // elements.
            toRet.add(objectMapper.treeToValue<Any>(node, resultType) ?: Unit)
        }

        return toRet
    }

    /**
     * Mutates the caller's node: with() creates "params" if it is missing, and then the session
     * credentials are inserted. Because unwrapping is off, the whole response, including any
     * error, is returned as JSON and nothing is thrown for an error.
     */
    fun callApiWithObjectNode(token: String, json: ObjectNode): JsonNode {
        val session = getSession(token)
        json.with("params").putPOJO("credentials", session.credentials)
        return callApi(token, session.pathUri, formatCall(objectMapper.writeValueAsString(json)), jsonNodeType, false)
    }

    fun createDatabase(geotabOnboardingDto: GeotabOnboardingDto) {
        // The admin username and password from the environment are sent along with the onboarding
        // company details and the database name.
        val createDatabaseDto = CreateDatabaseDto(geotabOnboardingDto.companyDetails, geotabOnboardingDto.database, username, password)
        val geotabRequestDto = GeotabRequestDto("CreateDatabase", createDatabaseDto)
        var json = ""
        try {
            // A new ObjectMapper serializes the request here, so the injected mapper's
            // configuration does not apply.
            json = ObjectMapper().writeValueAsString(geotabRequestDto)
        } catch (jpe: JsonProcessingException) {
            throw RuntimeException("Failed to convert GeotabRequestDto object to JSON")
        }
        val headers = HttpHeaders()
        headers.contentType = MediaType.APPLICATION_JSON
        val httpEntity = HttpEntity<String>(json, headers)
        // The request is posted directly to the configured host, bypassing callApi, its logging
        // masks and its session renewal.
        val response = restTemplate.postForEntity<String>(connectorConfig.geotabHost, httpEntity, String::class.java)
        // Failure is detected by substring: any body containing "error" is thrown as a
        // RuntimeException that carries the body text.
        if(response.body.orEmpty().contains("error")){
            throw RuntimeException(response.body)
        }
    }

    /**
     * Authenticates with the admin credentials against the given database, then adds the user
     * at the URL returned by the authentication call.
     */

    fun addUser(user: User, database: String): String{
        val credentials = Credentials(database, password, null, username)
        val login = authenticateWithCredentials(credentials)
        val addUserDto: AddUserDto = AddUserDto(credentials, "User", user)
        val geotabRequestDto = GeotabRequestDto("Add", addUserDto)
        var json = ""
        try {
            json = ObjectMapper().writeValueAsString(geotabRequestDto)
        } catch (jpe: JsonProcessingException) {
            throw RuntimeException("Failed to convert GeotabRequestDto object to JSON")
        }
        val headers = HttpHeaders()
        headers.contentType = MediaType.APPLICATION_JSON
        val httpEntity = HttpEntity<String>(json, headers)
        // The target endpoint is built from the path in the admin login result, and the raw
        // response body is returned to the caller.
        val response = restTemplate.postForEntity<String>("https://" + login.path + "/apiv1", httpEntity, String::class.java)
        if(response.body.orEmpty().contains("error")){
            throw RuntimeException(response.body)
        }
        return response.body.orEmpty()
    }

    /**
     * Posts the call to the given Geotab URI and returns the result.
     *
     * On an InvalidUserException the session is renewed and the call is sent once more.
     */

    private fun <T> callApi(
        token: String,
        apiUri: URI,
        httpEntity: HttpEntity<String>,
        resultType: JavaType,
        // Set to false to return the whole response instead of unwrapping the result node.
        doUnwrapResponse: Boolean = true,
        restTemplate: RestTemplate = this.restTemplate
    ): T {
        // Log the JSON body when calling Geotab
        if (log.isDebugEnabled) {
            // Values of "password" and "sessionId" are masked before logging; for example,
            // "password":"abc" becomes "password":"******". The body is logged at info level
            // whenever debug is off, so every call is logged.
            log.debug("callJson=${httpEntity.body!!.replace(passwordRegex, "\"$1\":\"******\"")}")
        } else {
            log.info("callJson=${httpEntity.body!!.replace(passwordRegex, "\"$1\":\"******\"")}")
        }

        // This wraps the result type in GeotabApiResponse so that Jackson can type the result
        // field.
        val responseType = objectMapper.typeFactory.constructParametricType(GeotabApiResponse::class.java, resultType)

        var apiResponse: GeotabApiResponse<T> = postForResponse(apiUri, httpEntity, responseType, restTemplate)

        // Empty token means to skip invalid session check
        if (!token.isEmpty()) {
            // The session is renewed only once per call; if the resent request fails again, it
            // goes on to the normal error handling below.
            when (apiResponse.error?.data?.type) {
                "InvalidUserException" -> {
                    // Re-authenticate and try the api call again with the renewed session's credentials and path
                    clearSession(token)
                    newSession(token)
                    val session = getSession(token)
                    // The original body is parsed again, and the renewed credentials are written
                    // into the top-level params and into each entry of params.calls for
                    // multicalls. For other calls, path() yields a missing node, which contributes
                    // no elements. The request is then resent to the renewed session's pathUri.
                    val json = objectMapper.readTree(httpEntity.body) as ObjectNode
                    (listOf<JsonNode>(json) + json.path("params").path("calls"))
                        .forEach { (it as ObjectNode).with("params").putPOJO("credentials", session.credentials) }
                    apiResponse = postForResponse(session.pathUri, formatCall(objectMapper.writeValueAsString(json)), responseType, restTemplate)
                }
            }
        }

        if (!doUnwrapResponse) {
            // Without unwrapping, the whole response is converted to a JsonNode, and errors are
            // not raised.
            return objectMapper.convertValue(apiResponse, JsonNode::class.java) as T
        }

        if (apiResponse.result != null) {
            // A non-null result takes priority, even when the response also carries an error.
            return apiResponse.result!!
        }

        // Null result with an error.
        if (apiResponse.error != null) {
            // Only the first listed error is thrown; when the list is absent or empty, the
            // placeholder error is used instead.
            val e = apiResponse.error?.errors?.firstOrNull() ?: unknownError
            throw GeotabErrorResponseException(e)
        }

        // Null result and null error.
        // This happens when the success response is null
        return Unit as T
    }

    private fun <T> postForResponse(
        apiUri: URI,
        httpEntity: HttpEntity<*>,
        responseType: JavaType,
        restTemplate: RestTemplate
    ): GeotabApiResponse<T> {
        val response = try {
            restTemplate.postForEntity<ByteArray>(apiUri, httpEntity, ByteArray::class.java)
        } catch (ex: HttpStatusCodeException) {
            throw GeotabConnectorException(ex.statusCode, ex.message ?: "Unknown")
        }

        try {
            // The body is read as bytes and deserialized into the typed response. A malformed body
            // becomes GeotabJsonProcessingException, and the finally block still logs the raw body
            // at debug level.
            return objectMapper.readValue(response.body, responseType)
        } catch (ex: JsonProcessingException) {
            throw GeotabJsonProcessingException("postForResponse()", ex.originalMessage)
        } finally {
            log.debug("responseJson=${String(response.body!!)}")
        }
    }

    /**
     * Serializes the RPC call with the injected mapper and then delegates to the string overload.
     */
    private fun formatCall(rpcCall: GeotabRpcCall): HttpEntity<String> {
        return formatCall(objectMapper.writeValueAsString(rpcCall))
    }

    private fun formatCall(callJson: String): HttpEntity<String> {
        // Every API call shares the same JSON content-type and accept headers.
        return HttpEntity(callJson, defaultHeaders)
    }

    private fun getTokenUserCode(token: String): String {
        try {
            // The user code names the stored credentials used for login. An HttpException evicts
            // the cached client from the factory, so a later call builds a new one, and the error
            // is rethrown as UnauthorizedAuthTokenException.
            return authFactory.getClient(token).webApi().currentUser.code
        } catch (ex: HttpException) {
            authFactory.removeClient(token)
            throw UnauthorizedAuthTokenException(ex.message ?: "Unknown error")
        }
    }

    private fun getTokenUserId(token: String): String {
        try {
            // The user id, not the code, keys both session maps. Failures are handled as in
            // getTokenUserCode.
            return authFactory.getClient(token).userIdentity().userId.toString()
        } catch (ex: HttpException) {
            authFactory.removeClient(token)
            throw UnauthorizedAuthTokenException(ex.message ?: "Unknown error")
        }
    }

    /**
     * This property is initialized once at construction, and the same header object is reused for
     * every request.
     */
    private val defaultHeaders: HttpHeaders = HttpHeaders().apply {
        contentType = MediaType.APPLICATION_JSON
        accept = listOf(MediaType.APPLICATION_JSON)
    }
}
