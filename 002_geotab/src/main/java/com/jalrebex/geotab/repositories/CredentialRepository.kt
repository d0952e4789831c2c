package com.jalrebex.geotab.repositories

import com.jalrebex.geotab.domain.CredentialEntity
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface CredentialRepository : JpaRepository<CredentialEntity, Int> {
    fun findByUptakeUsername(uptakeUsername: String): CredentialEntity?

    fun findByUsernameAndDatabaseName(username: String, database: String): CredentialEntity?
}
