/*
 * Runs the connector end to end through MockMvc, with real controllers and services and the test
 * database, while both RestTemplates are bound to MockRestServiceServer so every Geotab request is
 * scripted and checked. Each test starts with empty credential and database tables. It builds
 * tenants and mappings through the HTTP routes and usually opens a session with a TestServices
 * token, which costs one Authenticate on the auth client. Later calls made with the session go
 * through the plain client. After every test both mock servers must have received all scripted
 * calls.
 */
package com.jalrebex.geotab

import com.fasterxml.jackson.databind.ObjectMapper
import com.jalrebex.geotab.dto.Credentials
import com.jalrebex.geotab.dto.Device
import com.jalrebex.geotab.dto.EntityBase
import com.jalrebex.geotab.dto.GetFeedResult
import com.jalrebex.geotab.dto.User
import com.jalrebex.geotab.remote.GeotabApiWrapper
import com.jalrebex.geotab.remote.MultiCallBuilder
import com.jalrebex.geotab.repositories.DatabaseRepository
import com.jalrebex.geotab.service.CredentialService
import java.net.URI
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.web.client.ExpectedCount
import org.springframework.test.web.client.MockRestServiceServer
import org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath
import org.springframework.test.web.client.match.MockRestRequestMatchers.method
import org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo
import org.springframework.test.web.client.response.MockRestResponseCreators.withStatus
import org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath as body
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import org.springframework.web.client.RestTemplate

/**
 * The test profile's context is loaded in full; OutputCaptureExtension lets a test take
 * CapturedOutput to inspect what was logged.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@ExtendWith(OutputCaptureExtension::class)
class ConnectorTest {
    companion object {
        /**
         * Every scripted request, on either client, must be sent to this URL.
         */
        const val GEOTAB = "https://geotab.test/apiv1"
        /**
         * A JSON-RPC error whose data type is InvalidUserException, which the proxy and health
         * tests use as Geotab's answer to an expired session.
         */
        const val INVALID_USER = """{"error":{"message":"Expired","code":-32000,"name":"JSONRPCError",
            "data":{"type":"InvalidUserException"},"errors":[{"message":"Expired","name":"InvalidUserException"}]}}"""

        /**
         * Registers the shared external services' connection properties before the context starts;
         * MonitorTest uses the same registration.
         */
        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) = TestServices.register(registry)
    }

    @Autowired lateinit var mvc: MockMvc
    @Autowired lateinit var jdbc: JdbcTemplate
    @Autowired lateinit var objectMapper: ObjectMapper
    @Autowired lateinit var credentialService: CredentialService
    @Autowired lateinit var geotabApiWrapper: GeotabApiWrapper
    @Autowired lateinit var databaseRepository: DatabaseRepository
    @Autowired lateinit var restTemplate: RestTemplate
    /**
     * Authenticate goes through this separately qualified client, so logins and session calls are
     * scripted on different mock servers.
     */
    @Autowired @Qualifier("authRestTemplate") lateinit var authRestTemplate: RestTemplate

    lateinit var geotab: MockRestServiceServer
    lateinit var geotabAuth: MockRestServiceServer

    @BeforeEach
    fun setUp() {
        // Credential rows are cleared before database rows, since each credential is saved
        // together with a DatabaseEntity.
        jdbc.update("DELETE FROM geotab_connector.credential")
        jdbc.update("DELETE FROM geotab_connector.database")
        // Servers are rebuilt for each test, and ignoreExpectOrder lets scripted calls be met in
        // any order.
        geotab = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build()
        geotabAuth = MockRestServiceServer.bindTo(authRestTemplate).ignoreExpectOrder(true).build()
    }

    @AfterEach
    fun verifyGeotabCalls() {
        // Fails the test when a scripted call was never made; a request that matches no
        // expectation already fails when it is sent.
        geotab.verify()
        geotabAuth.verify()
    }

    /**
     * Uses the application's own ObjectMapper, so bodies and scripted answers are written the way
     * the connector reads them.
     */
    private fun json(value: Any): String = objectMapper.writeValueAsString(value)

    /**
     * Defaults give tenant id t-acme, code acme and database acme_db, which addMapping's fixed
     * body refers to; the ResultActions are returned for callers to assert on.
     */
    private fun addTenant(tenantCode: String = "acme", database: String = "acme_db") =
        mvc.perform(post("/v1/geotab/tenant").contentType(MediaType.APPLICATION_JSON)
            .content(json(mapOf("tenantId" to "t-$tenantCode", "tenantCode" to tenantCode, "name" to database))))

    /**
     * The tenant code is sent with surrounding spaces, so reading it back as acme shows the route
     * trims it. A null password goes out as JSON null, and the Geotab name defaults, for example
     * alice to alice@geotab.
     */
    private fun addMapping(uptakeUsername: String, geotabUsername: String = "$uptakeUsername@geotab", password: String? = "pw") =
        mvc.perform(post("/v1/mappings/credential").contentType(MediaType.APPLICATION_JSON).content(json(mapOf(
            "tenantId" to "t-acme", "tenantCode" to " acme ", "database" to "acme_db", "uptakeUserId" to "id-$uptakeUsername",
            "uptakeUsername" to uptakeUsername, "geotabUsername" to geotabUsername, "password" to password))))

    /** Geotab's answer to Authenticate for the user, expected once on the auth client unless told. */
    private fun expectAuthenticate(userName: String, password: String = "pw", sessionId: String = "session-$userName",
                                   count: ExpectedCount = ExpectedCount.once()) {
        // The request must carry this user and password. The answer gives path geotab.test and
        // credentials with no password and session id session-<user>, for example
        // session-dave@geotab.
        geotabAuth.expect(count, requestTo(GEOTAB))
            .andExpect(jsonPath("$.method").value("Authenticate"))
            .andExpect(jsonPath("$.params.userName").value(userName))
            .andExpect(jsonPath("$.params.password").value(password))
            .andRespond(withSuccess(json(mapOf("result" to mapOf("path" to "geotab.test",
                "credentials" to Credentials("acme_db", null, sessionId, userName)))), MediaType.APPLICATION_JSON))
    }

    /**
     * Matches only the method name and answers the given JSON, for calls whose parameters the test
     * does not check.
     */
    private fun expectCall(geotabMethod: String, answer: String, count: ExpectedCount = ExpectedCount.once()) {
        geotab.expect(count, requestTo(GEOTAB)).andExpect(method(HttpMethod.POST))
            .andExpect(jsonPath("$.method").value(geotabMethod))
            .andRespond(withSuccess(answer, MediaType.APPLICATION_JSON))
    }

    /** A user with a stored mapping and an open Geotab session; answers the user's token. */
    private fun openSession(userCode: String = "u" + UUID.randomUUID().toString().take(8)): String {
        // The tenant and mapping must exist first, because opening the session reads the stored
        // credentials.
        addTenant()
        addMapping(userCode)
        val token = TestServices.token(userCode)
        expectAuthenticate("$userCode@geotab")
        // Opening the session performs the scripted Authenticate on the auth client.
        mvc.perform(post("/v1/geotab/session").param("token", token)).andExpect(status().isOk)
        geotabAuth.verify()
        // Verifying and then resetting leaves the auth server empty, so a test scripts only its
        // own later logins, such as a renewal.
        geotabAuth.reset()
        return token
    }

    @Nested
    inner class Mappings {
        @Test
        fun aMappingIsStoredWithItsPasswordEncryptedAndReadBack() {
            // A new tenant answers 201 with data true.
            addTenant().andExpect(status().isCreated).andExpect(body("$.data").value(true))
            addMapping("alice", password = "secret-pw").andExpect(status().isCreated)

            // The read-back mapping shows the trimmed tenant code and no password field.
            mvc.perform(get("/v1/mappings/credential/alice")).andExpect(status().isOk)
                .andExpect(body("$.tenantId").value("t-acme")).andExpect(body("$.tenantCode").value("acme"))
                .andExpect(body("$.geotabUsername").value("alice@geotab")).andExpect(body("$.password").doesNotExist())
            val stored = jdbc.queryForObject("SELECT password FROM geotab_connector.credential", String::class.java)
            assertThat(stored).doesNotContain("secret-pw")
            // Decrypting gives the plain password back; the session id is null because no login
            // has taken place.
            assertThat(credentialService.getCredentialsByUptakeUser("alice"))
                .isEqualTo(Credentials("acme_db", "secret-pw", null, "alice@geotab"))
            // The tenant id is kept in the uptake_uuid column.
            assertThat(jdbc.queryForObject("SELECT uptake_uuid FROM geotab_connector.database", String::class.java)).isEqualTo("t-acme")
            // Its text leaves out the credentials, which it would otherwise load.
            assertThat(databaseRepository.findAll().single().toString()).contains("acme_db")
        }

        @Test
        fun aMissingPasswordUnknownUserOrUnknownDatabaseIsRefused() {
            addTenant()
            // A null password is refused with 400 and this message.
            addMapping("bob", password = null).andExpect(status().isBadRequest)
                .andExpect(body("$.message").value("No password supplied for mapping"))
            mvc.perform(get("/v1/mappings/credential/nobody")).andExpect(status().isNotFound)
            // Posting the same tenant again still answers 201 but keeps a single row, because the
            // existing pair's id is reused.
            addTenant().andExpect(status().isCreated)
            assertThat(jdbc.queryForObject("SELECT count(*) FROM geotab_connector.database", Int::class.java)).isEqualTo(1)
            // A mapping to a tenant and database that were never added gets 404 from the database
            // lookup in insertCredentials.
            mvc.perform(post("/v1/mappings/credential").contentType(MediaType.APPLICATION_JSON).content(json(mapOf(
                "tenantId" to "t", "tenantCode" to "other", "database" to "other_db", "uptakeUserId" to "id",
                "uptakeUsername" to "carol", "geotabUsername" to "carol@geotab", "password" to "pw"))))
                .andExpect(status().isNotFound)
        }
    }

    @Nested
    inner class Sessions {
        @Test
        fun aSessionOpensForATokenWithTheStoredCredentials() {
            addTenant()
            addMapping("dave", password = "dave-pw")
            val token = TestServices.token("dave")
            expectAuthenticate("dave@geotab", "dave-pw")

            // The session answer carries Geotab's session id and path but no password.
            mvc.perform(post("/v1/geotab/session").param("token", token)).andExpect(status().isOk)
                .andExpect(body("$.credentials.sessionId").value("session-dave@geotab"))
                .andExpect(body("$.credentials.password").doesNotExist())
                .andExpect(body("$.path").value("geotab.test"))
        }

        @Test
        fun anAllowedImpersonationUsesTheOtherUsersCredentials() {
            addTenant()
            addMapping("erin")
            addMapping("frank")
            expectAuthenticate("frank@geotab")

            // Erin's token with impersonate_username frank logs in as frank@geotab, so only
            // frank's Authenticate is scripted.
            mvc.perform(post("/v1/geotab/session").param("token", TestServices.token("erin")).param("impersonate_username", "frank"))
                .andExpect(status().isOk).andExpect(body("$.credentials.userName").value("frank@geotab"))
        }

        @Test
        fun anInvalidTokenOrAUserWithoutCredentialsGetsNoSession() {
            // A token the auth service rejects gives 401, while a valid token for a user without a
            // mapping gives 400 with MissingCredentialsException's message.
            mvc.perform(post("/v1/geotab/session").param("token", "not-a-token")).andExpect(status().isUnauthorized)
            mvc.perform(post("/v1/geotab/session").param("token", TestServices.token("nomapping")))
                .andExpect(status().isBadRequest).andExpect(body("$.message").value("No Geotab credentials stored for user nomapping"))
        }

        @Test
        fun anInternalSessionAuthenticatesStoredCredentialsAndRefusesUnknownOnes() {
            addTenant()
            addMapping("gina", password = "gina-pw")
            // Both mappings share gina@geotab in acme_db with the same password, so the lookup by
            // Geotab user and database finds two rows and a single Authenticate is expected.
            addMapping("gina-support", geotabUsername = "gina@geotab", password = "gina-pw")
            expectAuthenticate("gina@geotab", "gina-pw")

            mvc.perform(post("/v1/geotab/session/internal").param("username", "gina@geotab").param("database", "acme_db"))
                .andExpect(status().isOk).andExpect(body("$.credentials.sessionId").value("session-gina@geotab"))
            // Credentials unknown for that database give 401 typed GeotabConnectorException,
            // without any scripted Geotab call.
            mvc.perform(post("/v1/geotab/session/internal").param("username", "gina@geotab").param("database", "other_db"))
                .andExpect(status().isUnauthorized).andExpect(body("$.type").value("GeotabConnectorException"))
        }

        @Test
        fun theSessionsGeotabUserIsLookedUpByName() {
            val token = openSession("hank")
            // The lookup is a Get on User searching by the session's Geotab name and sent with its
            // session id; the first result's fields are answered.
            geotab.expect(requestTo(GEOTAB)).andExpect(jsonPath("$.method").value("Get"))
                .andExpect(jsonPath("$.params.typeName").value("User"))
                .andExpect(jsonPath("$.params.search.name").value("hank@geotab"))
                .andExpect(jsonPath("$.params.credentials.sessionId").value("session-hank@geotab"))
                .andRespond(withSuccess("""{"result":[{"id":"b1","name":"hank@geotab","firstName":"Hank"}]}""", MediaType.APPLICATION_JSON))

            mvc.perform(get("/v1/geotab/session/user").param("token", token))
                .andExpect(status().isOk).andExpect(body("$.id").value("b1")).andExpect(body("$.firstName").value("Hank"))
        }
    }

    @Nested
    inner class Proxy {
        @Test
        fun aCallIsProxiedWithTheSessionsCredentials() {
            val token = openSession()
            geotab.expect(requestTo(GEOTAB)).andExpect(jsonPath("$.method").value("GetVersion"))
                .andExpect(jsonPath("$.params.credentials.sessionId").exists())
                .andRespond(withSuccess("""{"result":"5.7","jsonrpc":"2.0"}""", MediaType.APPLICATION_JSON))

            // The content parameter is sent as a JSON-RPC call with the session's credentials
            // added, and Geotab's answer comes back with both result and jsonrpc.
            mvc.perform(post("/v1/geotab/call").param("token", token).param("content", """{"method":"GetVersion","params":{}}"""))
                .andExpect(status().isOk).andExpect(body("$.result").value("5.7")).andExpect(body("$.jsonrpc").value("2.0"))
        }

        @Test
        fun aQueryIsProxiedAndAnExpiredGeotabSessionIsRenewedOnce() {
            val token = openSession("ivan")
            // The first Get meets an expired session. The connector then logs in again on the auth
            // client, receives session id renewed and repeats the Get with it, so the caller sees
            // only the second answer.
            expectCall("Get", INVALID_USER)
            expectAuthenticate("ivan@geotab", sessionId = "renewed")
            geotab.expect(requestTo(GEOTAB)).andExpect(jsonPath("$.params.credentials.sessionId").value("renewed"))
                .andRespond(withSuccess("""{"result":[{"id":"b9"}]}""", MediaType.APPLICATION_JSON))

            mvc.perform(post("/v1/geotab/query").param("token", token).contentType(MediaType.APPLICATION_JSON)
                .content("""{"method":"Get","params":{"typeName":"Device"}}"""))
                .andExpect(status().isOk).andExpect(body("$.result[0].id").value("b9"))
        }
    }

    @Nested
    inner class Administration {
        /**
         * Company details shared by both database tests.
         */
        private val company = mapOf("companyName" to "Acme", "firstName" to "A", "lastName" to "B", "fleetSize" to 3,
            "phoneNumber" to "555", "resellerName" to "reseller")

        @Test
        fun aDatabaseIsCreatedWithTheAdminAccountAtTheConfiguredHost() {
            // CreateDatabase is sent with the configured admin user name and no login first; the
            // path Geotab answers becomes 201 with data true.
            geotab.expect(requestTo(GEOTAB)).andExpect(jsonPath("$.method").value("CreateDatabase"))
                .andExpect(jsonPath("$.params.database").value("new_db"))
                .andExpect(jsonPath("$.params.userName").value("connector-admin@company.example"))
                .andExpect(jsonPath("$.params.companyDetails.companyName").value("Acme"))
                .andRespond(withSuccess("""{"result":"geotab.test/new_db"}""", MediaType.APPLICATION_JSON))

            mvc.perform(post("/v1/geotab/database").contentType(MediaType.APPLICATION_JSON)
                .content(json(mapOf("companyDetails" to company, "database" to "new_db"))))
                .andExpect(status().isCreated).andExpect(body("$.data").value(true))
        }

        @Test
        fun geotabsClientErrorsKeepTheirStatusAndErrorAnswersFail() {
            // Both requests have the same body. A 403 from Geotab keeps its status and puts
            // Geotab's JSON under details, while an HTTP 200 carrying an error object becomes a
            // 500 typed RuntimeException.
            geotab.expect(requestTo(GEOTAB)).andRespond(withStatus(HttpStatus.FORBIDDEN)
                .body("""{"reason":"quota"}""").contentType(MediaType.APPLICATION_JSON))
            geotab.expect(requestTo(GEOTAB)).andRespond(withSuccess("""{"error":{"message":"Duplicate"}}""", MediaType.APPLICATION_JSON))
            val request = json(mapOf("companyDetails" to company, "database" to "new_db"))

            mvc.perform(post("/v1/geotab/database").contentType(MediaType.APPLICATION_JSON).content(request))
                .andExpect(status().isForbidden).andExpect(body("$.type").value("HttpClientErrorException"))
                .andExpect(body("$.details.reason").value("quota"))
            mvc.perform(post("/v1/geotab/database").contentType(MediaType.APPLICATION_JSON).content(request))
                .andExpect(status().isInternalServerError).andExpect(body("$.type").value("RuntimeException"))
        }

        @Test
        fun anEldUserIsAddedWithTheAdminAccount() {
            // Adding an ELD user first logs in with the configured admin account, then sends Add
            // on the session client.
            expectAuthenticate("connector-admin@company.example", password = "admin-test-password")
            geotab.expect(requestTo(GEOTAB)).andExpect(jsonPath("$.method").value("Add"))
                .andExpect(jsonPath("$.params.typeName").value("User"))
                .andExpect(jsonPath("$.params.entity.name").value("driver@acme"))
                .andExpect(jsonPath("$.params.entity.password").value("driver-pw"))
                .andExpect(jsonPath("$.params.entity.isDriver").value(true))
                .andExpect(jsonPath("$.params.entity.timeZoneId").value("America/Chicago"))
                .andRespond(withSuccess("""{"result":"b7"}""", MediaType.APPLICATION_JSON))
            // EldUserMapper turns geotabUsername into the name, type Driver into isDriver true and
            // timezone into timeZoneId; the password comes from userInfoDto.
            val registration = mapOf("emailAddress" to "driver@acme.example", "firstName" to "Dee", "lastName" to "Driver",
                "companyName" to "Acme", "companyAddress" to "1 Main St", "locale" to "en", "timezone" to "America/Chicago",
                "carrierNumber" to "42", "employeeNo" to "7", "hosRuleSet" to "America7Day", "type" to "Driver",
                "deviceType" to "GO7", "phoneNumber" to "555", "isPersonalConveyanceEnabled" to true,
                "isYardMoveEnabled" to false, "licenseNumber" to "L1", "licenseProvince" to "IL", "tenantCode" to "acme",
                "geotabUsername" to "driver@acme")

            mvc.perform(post("/v1/geotab/user").contentType(MediaType.APPLICATION_JSON).content(json(mapOf(
                "userInfoDto" to mapOf("database" to "acme_db", "password" to "driver-pw"), "eldUserRegistrationDto" to registration))))
                .andExpect(status().isCreated)
        }
    }

    @Nested
    inner class Entities {
        @Test
        fun aUserIsAddedToTheTokensDatabase(output: CapturedOutput) {
            val token = openSession()
            // The user is added with the session's credentials, and Geotab's new id is answered as
            // data.
            geotab.expect(requestTo(GEOTAB)).andExpect(jsonPath("$.method").value("Add"))
                .andExpect(jsonPath("$.params.typeName").value("User"))
                .andExpect(jsonPath("$.params.entity.name").value("new@acme"))
                .andRespond(withSuccess("""{"result":"b12"}""", MediaType.APPLICATION_JSON))

            mvc.perform(post("/v1/entity/user").param("token", token).contentType(MediaType.APPLICATION_JSON)
                .content("""{"name":"new@acme","password":"new-user-pw"}"""))
                .andExpect(status().isCreated).andExpect(body("$.data").value("b12"))
            // The logged call shows its method but neither the new user's password nor the session
            // id.
            assertThat(output.out).contains("callJson={\"method\":\"Add\"").doesNotContain("new-user-pw")
                .doesNotContain(geotabApiWrapper.getSession(token).credentials.sessionId!!)
        }

        @Test
        fun aUserIsDeletedByItsLookedUpIdAndAnAbsentOneIsNotFound() {
            val token = openSession()
            // Deleting by name first runs Get to find the id, then Remove with it, and answers
            // 204. When the second Get finds nothing, no Remove is sent and the answer is 404 with
            // a message in data.
            expectCall("Get", """{"result":[{"id":"b5","name":"old@acme"}]}""")
            geotab.expect(requestTo(GEOTAB)).andExpect(jsonPath("$.method").value("Remove"))
                .andExpect(jsonPath("$.params.entity.id").value("b5"))
                .andRespond(withSuccess("""{"result":null}""", MediaType.APPLICATION_JSON))
            expectCall("Get", """{"result":[]}""")

            mvc.perform(delete("/v1/entity/user/old@acme").param("token", token)).andExpect(status().isNoContent)
            mvc.perform(delete("/v1/entity/user/gone@acme").param("token", token)).andExpect(status().isNotFound)
                .andExpect(body("$.data").value("User gone@acme not found"))
        }
    }

    @Nested
    inner class Operations {
        @Test
        fun healthChecksGeotabWithTheSupportAccount() {
            // Before any mapping exists the geotab component is DOWN, and the whole health answer
            // is 503.
            mvc.perform(get("/actuator/health")).andExpect(status().isServiceUnavailable)
                .andExpect(body("$.components.geotab.status").value("DOWN"))
            addTenant()
            addMapping("support")
            // Two logins as support@geotab are scripted: one for the first check and one for the
            // check after the stored session fails.
            expectAuthenticate("support@geotab", count = ExpectedCount.twice())

            mvc.perform(get("/actuator/health")).andExpect(status().isOk)
                .andExpect(body("$.components.geotab.status").value("UP"))
            // The stored session dies: that check fails, and the next one logs in again.
            expectCall("GetVersion", INVALID_USER)
            mvc.perform(get("/actuator/health")).andExpect(status().isServiceUnavailable)
            mvc.perform(get("/actuator/health")).andExpect(status().isOk)
        }

        @Test
        fun requestMetricsCarryTheDeploymentTags() {
            mvc.perform(get("/v1/mappings/credential/anyone"))

            // Any earlier request creates http.server.requests, whose tags include cluster, island
            // and purpose, with cluster UNKNOWN_CLUSTER under the test setup.
            mvc.perform(get("/actuator/metrics/http.server.requests"))
                .andExpect(status().isOk)
                .andExpect(content().string(org.hamcrest.Matchers.allOf(
                    org.hamcrest.Matchers.containsString("\"tag\":\"cluster\",\"values\":[\"UNKNOWN_CLUSTER\"]"),
                    org.hamcrest.Matchers.containsString("\"tag\":\"island\""),
                    org.hamcrest.Matchers.containsString("\"tag\":\"purpose\""))))
        }

        @Test
        fun unreadableBodiesAndUnknownRoutesAreBadRequests() {
            // Malformed JSON gives 400 typed HttpMessageNotReadableException, and an unmapped
            // route gives 400 typed NoHandlerFoundException with the URL under details.
            mvc.perform(post("/v1/geotab/tenant").contentType(MediaType.APPLICATION_JSON).content("{broken"))
                .andExpect(status().isBadRequest).andExpect(body("$.type").value("HttpMessageNotReadableException"))
            mvc.perform(get("/v1/unknown")).andExpect(status().isBadRequest)
                .andExpect(body("$.type").value("NoHandlerFoundException")).andExpect(body("$.details.RequestURL").value("/v1/unknown"))
        }
    }

    @Nested
    inner class Wrapper {
        @Test
        fun feedSetAndMultiCallGoThroughTheSession() {
            val token = openSession()
            // The session the token opened; the multi-call's inner calls must carry its session
            // id.
            val session = geotabApiWrapper.getSession(token)
            // The feed request sends fromVersion as the string 41 and resultsLimit as the number
            // 10.
            geotab.expect(requestTo(GEOTAB)).andExpect(jsonPath("$.method").value("GetFeed"))
                .andExpect(jsonPath("$.params.typeName").value("Device"))
                .andExpect(jsonPath("$.params.fromVersion").value("41"))
                .andExpect(jsonPath("$.params.resultsLimit").value(10))
                .andRespond(withSuccess("""{"result":{"data":[{"id":"b3","name":"Truck 3"}],"toVersion":"42"}}""", MediaType.APPLICATION_JSON))
            geotab.expect(requestTo(GEOTAB)).andExpect(jsonPath("$.method").value("Set"))
                .andExpect(jsonPath("$.params.entity.firstName").value("Renamed"))
                .andRespond(withSuccess("""{"result":null}""", MediaType.APPLICATION_JSON))
            geotab.expect(requestTo(GEOTAB)).andExpect(jsonPath("$.method").value("ExecuteMultiCall"))
                .andExpect(jsonPath("$.params.calls[0].method").value("Get"))
                .andExpect(jsonPath("$.params.calls[1].method").value("Add"))
                .andExpect(jsonPath("$.params.calls[1].params.credentials.sessionId").value(session.credentials.sessionId!!))
                .andExpect(jsonPath("$.params.calls[2].method").value("Set"))
                .andRespond(withSuccess("""{"result":[[{"id":"b3"}],"b8",null]}""", MediaType.APPLICATION_JSON))

            // Reads the Device feed from version 41 with limit 10 and a null fourth argument;
            // toVersion 42 comes back for the next read.
            val feed: GetFeedResult<Device> = geotabApiWrapper.getEntityFeed(token, "41", 10, null, Device::class.java)
            geotabApiWrapper.setEntity(token, User(id = "b5", firstName = "Renamed"))
            // Calls are queued in order Get, Add, Set, each with the session's credentials.
            val multiCall = MultiCallBuilder(session.credentials).apply {
                queueGet(User::class.java)
                queueAdd(User(name = "multi@acme") as EntityBase)
                queueSet(User(id = "b3", firstName = "Set") as EntityBase)
            }.build()
            // Sends one ExecuteMultiCall and answers a queue of results in the order the calls
            // were queued.
            val results = geotabApiWrapper.executeMultiCall(token, URI(GEOTAB), multiCall)

            assertThat(feed.toVersion).isEqualTo("42")
            assertThat(feed.data.single().name).isEqualTo("Truck 3")
            assertThat(results).hasSize(3)
            // The Get result is read into User objects, the Add result is the new id b8 and Set's
            // null result comes back as Unit.
            assertThat((results.poll() as List<*>).single()).isInstanceOf(User::class.java)
            assertThat(results.poll()).isEqualTo("b8")
            assertThat(results.poll()).isEqualTo(Unit)
        }
    }
}
