package com.jalrebex.geotab.service

import com.jalrebex.geotab.domain.DatabaseEntity
import com.jalrebex.geotab.repositories.DatabaseRepository
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class DatabaseService(@Autowired val databaseRepository: DatabaseRepository) {

    /**
     * Maps a tenant to the Geotab database of the given name; adding the same pair again keeps one row.
     */
    fun addTenant(tenantId: String, tenantCode: String, name: String) {
        val existing = databaseRepository.findByUptakeCodeAndName(tenantCode, name)
        databaseRepository.save(DatabaseEntity(existing?.id ?: 0, tenantId, tenantCode, name))
    }
}
