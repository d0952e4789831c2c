/*
 * Data object recording a named pep's policy hash and last sync time for one user. Equality covers
 * user, pep name and hash, while the nested Key covers only user and pep name, so Key can find a
 * record whatever hash it holds. validate checks that all three are present and that the hash is
 * 64 characters long.
 */
package com.jalrebex.auth.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ApiModel("UserPepSync Dto")
@EqualsAndHashCode(of = {"userId", "pepName", "policySha"})
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class UserPepSync extends AbstractDto {

    private UUID userId;
    private String pepName;
    private Instant policyLastSyncedAt;
    private String policySha;

    @Override
    public UUID getId() {
        return userId;
    }

    // policyLastSyncedAt is left null; set it separately if needed.
    public static UserPepSync build(UUID userId, String pepName, String policySha) {
        return builder().userId(userId).pepName(pepName).policySha(policySha).build();
    }

    @JsonIgnore
    public Key getKey() {
        return new Key(userId, pepName);
    }

    @Getter
    @EqualsAndHashCode
    @AllArgsConstructor
    public static class Key {
        private final UUID userId;
        private final String pepName;
    }

    @Override
    public void validate() {
        validateIsNotNull(userId, "userId");
        validateIsNotBlank(pepName, "pepName");
        validateIsNotBlank(policySha, "policySha");
        // The length must be exactly 64 characters; any other length fails validation.
        validate(policySha.length() == 64, "Policy SHA is not correct length");
    }
}
