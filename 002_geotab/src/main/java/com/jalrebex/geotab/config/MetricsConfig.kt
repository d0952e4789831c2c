/*
 * Replaces the Spring MVC metrics tag provider so that each request metric carries method, URI,
 * exception and status tags. It also adds three deployment tags whose values are injected from
 * properties or environment variables when the bean is created.
 */
package com.jalrebex.geotab.config

import io.micrometer.core.instrument.Tag
import io.micrometer.core.instrument.Tags
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.actuate.metrics.web.servlet.DefaultWebMvcTagsProvider
import org.springframework.boot.actuate.metrics.web.servlet.WebMvcTags
import org.springframework.boot.actuate.metrics.web.servlet.WebMvcTagsProvider
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class MetricsConfig {

    /**
     * Each of the three values falls back to its UNKNOWN_ default when the key is unset, so the
     * tags below do not receive an unresolved value.
     */
    @Value("\${UPTAKE_CLUSTER:UNKNOWN_CLUSTER}") private var cluster: String? = null

    @Value("\${UPTAKE_ISLAND:UNKNOWN_ISLAND}") private var island: String? = null

    @Value("\${UPTAKE_PURPOSE:UNKNOWN_PURPOSE}") private var purpose: String? = null

    @Bean
    open fun webMvcTagsProvider(): WebMvcTagsProvider {
        return object : DefaultWebMvcTagsProvider() {
            override fun getTags(request: HttpServletRequest, response: HttpServletResponse, handler: Any?, exception: Throwable?): Iterable<Tag> {
                // Builds the whole tag set here instead of adding to the superclass result, so
                // only these seven tags are recorded for a request.
                return Tags.of(
                        WebMvcTags.method(request),
                        WebMvcTags.uri(request, response),
                        WebMvcTags.exception(exception),
                        WebMvcTags.status(response),
                        Tag.of("cluster", cluster),
                        Tag.of("island", island),
                        Tag.of("purpose", purpose))
            }
        }
    }

}
