package com.jalrebex.geotab.repositories

import com.jalrebex.geotab.domain.CredentialEntity
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface CredentialRepository : JpaRepository<CredentialEntity, Int> {
    fun findByUptakeUsername(uptakeUsername: String): CredentialEntity?

    // Several platform users may map to the same Geotab login: any one of them holds its credentials
    fun findFirstByUsernameAndDatabaseName(username: String, database: String): CredentialEntity?
}
