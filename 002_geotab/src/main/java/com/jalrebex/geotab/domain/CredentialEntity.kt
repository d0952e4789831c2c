/*
 * Maps a row of geotab_connector.credential, a username and stored password that must belong to
 * one database row, and turns it into login credentials or into a mapping record pairing the
 * database's identifiers with this credential's.
 */
package com.jalrebex.geotab.domain

import com.jalrebex.geotab.dto.Credentials
import com.jalrebex.geotab.dto.EldMappingDto

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.SequenceGenerator
import javax.persistence.Table

/**
 * Every field has a default, so JPA gets its no-argument constructor; ids come from
 * credential_id_seq one value per insert and are never updated.
 */
@Entity
@Table(name = "credential", schema = "geotab_connector")
data class CredentialEntity(
    @Id
    @SequenceGenerator(
        name = "credentialIdGenerator",
        sequenceName = "credential_id_seq",
        allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "credentialIdGenerator")
    @Column(updatable = false)
    val id: Int = 0,

    @Column(name = "uptake_uuid")
    val uptakeUUID: String = "",
    @Column(name = "uptake_username")
    val uptakeUsername: String = "",

    @Column
    val username: String = "",
    @Column
    val password: String = "",// encrypted geotab password

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "database_id", nullable = false)
    val database: DatabaseEntity = DatabaseEntity()
) {
    /**
     * Only the stored password goes through decrypt; the database name is read through the lazily
     * fetched association.
     */
    fun toGeotabCredentials(decrypt: (String) -> String) =
        Credentials(database.name, decrypt(password), null, username)

    fun toMappingDto() = EldMappingDto(
        database.uptakeUUID,
        database.uptakeCode,
        database.name,
        uptakeUUID,
        uptakeUsername,
        username,
        null
    )
}
