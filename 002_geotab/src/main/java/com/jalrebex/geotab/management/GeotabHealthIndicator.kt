package com.jalrebex.geotab.management

import com.jalrebex.geotab.config.ConnectorConfig
import com.jalrebex.geotab.dto.LoginResult
import com.jalrebex.geotab.remote.GeotabApiWrapper
import com.jalrebex.geotab.util.GeotabConnectorException
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.actuate.health.AbstractHealthIndicator
import org.springframework.boot.actuate.health.Health
import org.springframework.stereotype.Component

@Component
class GeotabHealthIndicator(
        @Autowired val geotabApiWrapper: GeotabApiWrapper,
        @Autowired val connectorConfig: ConnectorConfig) : AbstractHealthIndicator() {

    /**
     * Kept between checks. The first check only authenticates, and later checks reuse those
     * credentials to call GetVersion. A failed check drops them, so the next one authenticates afresh.
     */
    var loginResult: LoginResult? = null

    override fun doHealthCheck(builder: Health.Builder?) {
        try {
            if (loginResult?.credentials != null) {
                geotabApiWrapper.getVersion(loginResult!!)
            } else {
                loginResult = geotabApiWrapper.authenticateByUsername(connectorConfig.supportAccount)
            }
            builder?.up()
        }catch (exception: GeotabConnectorException){
            // The error is attached as a detail and rethrown, so the abstract indicator reports
            // the service as down.
            builder?.withDetail("Error", exception)
            loginResult = null
            throw exception
        }
    }

}
