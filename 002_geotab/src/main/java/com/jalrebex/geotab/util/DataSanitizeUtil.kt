package com.jalrebex.geotab.util

import com.jalrebex.geotab.dto.EldMappingDto

class DataSanitizeUtil {
    companion object Factory {
        /**
         * Trims the surrounding white space of every field but the password, which is kept as sent.
         */
        fun sanitize(mapping: EldMappingDto) = mapping.copy(
            tenantId = mapping.tenantId.trim(),
            tenantCode = mapping.tenantCode.trim(),
            database = mapping.database.trim(),
            uptakeUserId = mapping.uptakeUserId.trim(),
            uptakeUsername = mapping.uptakeUsername.trim(),
            geotabUsername = mapping.geotabUsername.trim()
        )
    }
}
