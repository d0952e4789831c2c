/*
 * Maps a row of geotab_connector.database, which credential rows point to, and copies it to and
 * from DatabaseDto field by field.
 */
package com.jalrebex.geotab.domain

import com.jalrebex.geotab.dto.DatabaseDto

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.OneToMany
import javax.persistence.SequenceGenerator
import javax.persistence.Table

/**
 * Defaults on every field give JPA a no-argument constructor; ids come from database_id_seq one
 * value per insert and stay fixed after insert.
 */
@Entity
@Table(name = "database", schema = "geotab_connector")
data class DatabaseEntity(
    @Id
    @SequenceGenerator(
        name = "databaseIdGenerator",
        sequenceName = "database_id_seq",
        allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "databaseIdGenerator")
    @Column(updatable = false)
    val id: Int = 0,

    @Column(name = "uptake_uuid")
    val uptakeUUID: String = "",
    @Column(name = "uptake_code")
    val uptakeCode: String = "",
    @Column
    val name: String = "",
) {
    // Outside the constructor, so the generated equals, hashCode and toString leave it out: they
    // would go back and forth between a database and its credentials, and load them.
    @OneToMany(mappedBy = "database")
    val credentials: List<CredentialEntity> = listOf()

    companion object {
        // Copies the four columns only; the credentials list is not carried into the DTO.
        fun toDto(entity: DatabaseEntity) = DatabaseDto(
            entity.id,
            entity.uptakeUUID,
            entity.uptakeCode,
            entity.name
        )

        // Keeps the DTO's id as given, and the new entity's credentials list starts empty.
        fun fromDto(dto: DatabaseDto) = DatabaseEntity(
            dto.id,
            dto.uptakeUUID,
            dto.uptakeCode,
            dto.name,
        )
    }
}
