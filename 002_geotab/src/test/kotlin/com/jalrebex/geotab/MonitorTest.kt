/*
 * Boots the whole application against the shared test services and sends one request to the
 * mappings route. It then reads Scrutiny's series to check that the controller method was counted
 * with its class, method and result tags.
 */
package com.jalrebex.geotab

import com.jalrebex.scrutiny.config.Scrutiny
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

/**
 * Without the test profile, ScrutinyConfig times the controllers' @Monitor methods.
 */
@SpringBootTest
@AutoConfigureMockMvc
class MonitorTest {
    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) = TestServices.register(registry)
    }

    @Autowired lateinit var mvc: MockMvc

    @Test
    fun controllerCallsAreTimedIntoScrutinysSeries() {
        mvc.perform(get("/v1/mappings/credential/nobody-monitored")).andExpect(status().isNotFound)

        // Only series named method.monitor are kept, and getUserMapping must have exactly one of
        // them.
        val monitored = Scrutiny.seriesManager().provideMetrics().filter { it.measurementName == "method.monitor" }

        val metric = monitored.single { it.tags["method"] == "getUserMapping" }
        // Result is OK even though the request answered 404 for an unknown user.
        assertThat(metric.tags).containsEntry("class", ".MappingsController").containsEntry("result", "OK")
        assertThat(metric.fields).containsEntry("execution-count", 1L)
    }
}
