/*
 * Stores each platform user's Geotab login and hands it back when a login is needed.
 * insertCredentials finds the tenant's Geotab database, encrypts the password and saves the row,
 * reusing the id of an earlier row for the same platform username. The get methods look rows up
 * and convert them, passing decrypt only where the plain password must come back. encrypt and
 * decrypt share one key derived from the configured passwordKey, so a different passwordKey leaves
 * existing rows unreadable.
 */
package com.jalrebex.geotab.service

import com.jalrebex.geotab.config.ConnectorConfig
import com.jalrebex.geotab.domain.CredentialEntity
import com.jalrebex.geotab.dto.Credentials
import com.jalrebex.geotab.dto.EldMappingDto
import com.jalrebex.geotab.repositories.CredentialRepository
import com.jalrebex.geotab.repositories.DatabaseRepository
import com.jalrebex.geotab.util.GeotabConnectorException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Stores the Geotab credentials of platform users. Passwords are kept encrypted (AES-GCM) with a
 * key made from connector.config.passwordKey, as Base64 of the IV followed by the cipher text.
 */
@Service
@Transactional
class CredentialService(
    @Autowired val credentialRepository: CredentialRepository,
    @Autowired val databaseRepository: DatabaseRepository,
    @Autowired val connectorConfig: ConnectorConfig
) {
    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * 12 bytes of IV are drawn for each encryption and stored in front of the cipher text,
         * where decrypt expects them.
         */
        private const val IV_BYTES = 12
        /**
         * doFinal appends a 16-byte authentication tag, so stored text for a 2-byte password is 12
         * + 2 + 16 = 30 bytes, or 40 Base64 characters.
         */
        private const val TAG_BITS = 128
    }

    /**
     * Shared by all encrypt calls; a fresh IV each time means the same password is stored as
     * different text on every save.
     */
    private val random = SecureRandom()

    fun getCredentialsByUptakeUser(username: String): Credentials? =
        credentialRepository.findByUptakeUsername(username)?.toGeotabCredentials(::decrypt)

    /**
     * Several platform users may map to the same Geotab user in one database; the first matching
     * row is used.
     */
    fun getCredentialsByGeotabUser(username: String, database: String): Credentials? =
        credentialRepository.findFirstByUsernameAndDatabaseName(username, database)?.toGeotabCredentials(::decrypt)

    /**
     * Does not go through decrypt, unlike the two credential lookups.
     */
    fun getMappingByUptakeUser(username: String): EldMappingDto? =
        credentialRepository.findByUptakeUsername(username)?.toMappingDto()

    /**
     * Stores the mapping in the tenant's database, replacing an earlier one of the same platform user.
     */
    fun insertCredentials(tenantCode: String, database: String, uptakeUserId: String, uptakeUsername: String,
                          geotabUsername: String, password: String) {
        // An unknown tenant and database pair throws 404 before the existing row is looked up or
        // anything is saved.
        val databaseEntity = databaseRepository.findByUptakeCodeAndName(tenantCode, database)
            ?: throw GeotabConnectorException(HttpStatus.NOT_FOUND, "No Geotab database $database for tenant $tenantCode")
        val existing = credentialRepository.findByUptakeUsername(uptakeUsername)
        credentialRepository.save(CredentialEntity(existing?.id ?: 0, uptakeUserId, uptakeUsername, geotabUsername,
            encrypt(password), databaseEntity))
    }

    /**
     * SHA-256 always yields 32 bytes, so any passwordKey length gives an AES-256 key.
     */
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(connectorConfig.passwordKey.toByteArray()), "AES")

    private fun encrypt(password: String): String {
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(password.toByteArray()))
    }

    private fun decrypt(encrypted: String): String {
        val bytes = Base64.getDecoder().decode(encrypted)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV is read from the first 12 bytes rather than passed separately.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        // The tag is checked over the rest, so altered text or another key makes doFinal throw
        // instead of returning wrong characters.
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES))
    }
}
