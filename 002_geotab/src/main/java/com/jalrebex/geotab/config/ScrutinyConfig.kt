/*
 * When the test profile is not active, this enables AspectJ auto-proxying. It also registers an
 * AggregatingMethodMonitor bean built from Scrutiny's series manager and the controller package
 * name.
 */
package com.jalrebex.geotab.config

import com.jalrebex.scrutiny.aspects.AggregatingMethodMonitor
import com.jalrebex.scrutiny.config.Scrutiny
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableAspectJAutoProxy
import org.springframework.context.annotation.Profile

@Profile("!test")
@Configuration
@EnableAspectJAutoProxy
open class ScrutinyConfig {
    @Bean
    open fun aggregatingMethodMonitor() = AggregatingMethodMonitor(Scrutiny.seriesManager(), "com.jalrebex.geotab.controller")
}
