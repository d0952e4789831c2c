/*
 * Carries the query filters for listing organizations, bound from JSON keys such as
 * filter[nameStartsWith], with Lombok supplying accessors, constructors and a builder.
 */
package com.jalrebex.auth.client.query;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Strings;

import io.swagger.annotations.ApiParam;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonDeserialize
public class OrganizationParams {
    @JsonProperty("filter[nameStartsWith]")
    @ApiParam("Return organizations whose name starts with this")
    String nameStartsWith;
    @JsonProperty("filter[codeStartsWith]")
    @ApiParam("Return organizations whose code starts with this")
    String codeStartsWith;
    @JsonProperty("with")
    @ApiParam("Optional sub-resources to return, eg, organizations,attributes[core]")
    String with;

    /**
     * A null value becomes an empty string, so callers reading the sub-resource list need no null
     * check.
     */
    public String getWith() {
        return Strings.nullToEmpty(with);
    }

}
