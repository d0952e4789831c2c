/*
 * Carries the query filters for listing users, bound from bracketed filter[...] JSON keys, with
 * Lombok supplying accessors, constructors and a builder. Lock status is stored as one string and
 * converted to and from a Set<LockStatus> through LockStatus.fromString and LockStatus.toString,
 * so the getter, the setter and the builder all share one stored form.
 */
package com.jalrebex.auth.client.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Strings;
import com.jalrebex.auth.dto.LockStatus;

import io.swagger.annotations.ApiParam;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonDeserialize
public class UserParams {
    /**
     * Raw string form; read it through getLockStatus to get the parsed set.
     */
    @JsonProperty("filter[lockStatus]")
    @ApiParam("Return only users having the given lockStatus value(s), eg, UNLOCKED,EXCEEDED_ALLOWED_LOGIN_ATTEMPTS,DISABLED")
    String lockStatus;

    @JsonProperty("filter[client]")
    @ApiParam("Return only users with OAuth2 client privileges (true) or non-client users (false)")
    Boolean isClient;

    @JsonProperty("filter[inactiveDays]")
    @ApiParam("Return only users who have been inactive for at least inactiveDays days")
    Integer inactiveDays;

    @JsonProperty("filter[needsResetHours]")
    @ApiParam("Return only users whose secrets need resetting, and that have not been reset for at least needsResetHours")
    Integer needsResetHours;

    @JsonProperty("filter[codeStartsWith]")
    @ApiParam("Return users whose code starts with this")
    String codeStartsWith;

    @JsonProperty("filter[displayNameStartsWith]")
    @ApiParam("Return users whose displayName starts with this")
    String displayNameStartsWith;

    @JsonProperty("filter[emailStartsWith]")
    @ApiParam("Return users whose email starts with this")
    String emailStartsWith;

    @JsonProperty("with")
    @ApiParam("Optional sub-resources to return, eg, roles,attributes[core]")
    String with;

    public String getWith() {
        return Strings.nullToEmpty(with);
    }

    /**
     * Kept out of JSON mapping, so Jackson binds the string field under filter[lockStatus]
     * instead; the set is parsed again on each call.
     */
    @JsonIgnore
    public Set<LockStatus> getLockStatus() {
        return LockStatus.fromString(lockStatus);
    }

    /**
     * Takes the place of the String setter Lombok would otherwise generate, taking a set and
     * storing its string form.
     */
    public void setLockStatus(Set<LockStatus> lockStatus) {
        this.lockStatus = LockStatus.toString(lockStatus);
    }

    /**
     * Lombok adds the remaining builder methods to this class; the method here takes the place of
     * the generated lockStatus(String).
     */
    public static class UserParamsBuilder {
        // Stored in its serialized string form, like the lockStatus field
        public UserParamsBuilder lockStatus(Set<LockStatus> lockStatus) {
            this.lockStatus = LockStatus.toString(lockStatus);
            return this;
        }
    }

}
