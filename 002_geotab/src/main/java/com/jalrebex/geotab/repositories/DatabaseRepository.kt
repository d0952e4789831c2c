package com.jalrebex.geotab.repositories

import com.jalrebex.geotab.domain.DatabaseEntity
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface DatabaseRepository : JpaRepository<DatabaseEntity, Int> {
    fun findByUptakeCodeAndName(uptakeCode: String, name: String): DatabaseEntity?
}
