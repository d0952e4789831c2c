package com.jalrebex.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrebex.auth.constraint.RowConstraintValidator;
import com.jalrebex.auth.dto.AbstractDto;
import com.jalrebex.auth.dto.Action;
import com.jalrebex.auth.dto.ConstraintType;
import com.jalrebex.auth.dto.DebugUserCredentials;
import com.jalrebex.auth.dto.Domain;
import com.jalrebex.auth.dto.LockStatus;
import com.jalrebex.auth.dto.Permission;
import com.jalrebex.auth.dto.Role;
import com.jalrebex.auth.dto.pagination.Pageable;
import com.jalrebex.auth.exception.DtoValidationException;
import com.jalrebex.auth.exception.HttpBadRequest;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ValidationTest {

    @Test
    void constraintTypesValidateAndNormalizeTheirBodies() {
        assertThat(ConstraintType.COLUMN.validateAndNormalize(" a , b.c ")).isEqualTo("a,b.c");
        assertThat(ConstraintType.ROW.validateAndNormalize("  {a: 1} ")).isEqualTo("{a: 1}");
        assertThat(ConstraintType.NULL.validateAndNormalize(null)).isNull();
        assertThatThrownBy(() -> ConstraintType.COLUMN.validateAndNormalize("a,-b")).isInstanceOf(DtoValidationException.class);
        assertThatThrownBy(() -> ConstraintType.COLUMN.validateAndNormalize("a,,b")).isInstanceOf(DtoValidationException.class);
        assertThatThrownBy(() -> ConstraintType.COLUMN.validateAndNormalize("2a")).isInstanceOf(DtoValidationException.class);
        assertThatThrownBy(() -> ConstraintType.ROW.validateAndNormalize("")).isInstanceOf(DtoValidationException.class);
        assertThatThrownBy(() -> ConstraintType.NULL.validateAndNormalize("{a: 1}")).isInstanceOf(DtoValidationException.class);
    }

    @Test
    void rowConstraintsMustBeFlatObjectsOfScalarsOrSingleTypedArrays() {
        assertThatCode(() -> RowConstraintValidator.validate("{store: user.store, region: region, ids: [1, 2], name: 'x'}",
                Map.of("region", "north"))).doesNotThrowAnyException();
        assertThatThrownBy(() -> RowConstraintValidator.validate("[1, 2]", Map.of())).hasMessageContaining("does not evaluate to an object");
        assertThatThrownBy(() -> RowConstraintValidator.validate("{a: {b: 1}}", Map.of())).hasMessageContaining("Javascript Object");
        assertThatThrownBy(() -> RowConstraintValidator.validate("{a: [1, 'x']}", Map.of())).hasMessageContaining("multiple object types");
        assertThatThrownBy(() -> RowConstraintValidator.validate("{a: true}", Map.of())).hasMessageContaining("unsupported type");
        assertThatThrownBy(() -> RowConstraintValidator.validate("{a: null}", Map.of())).hasMessageContaining("null");
        assertThatThrownBy(() -> RowConstraintValidator.validate("{a: ", Map.of())).hasMessageContaining("failed to evaluate");
        // A script that never ends is stopped at its time limit, so it holds no evaluation thread.
        for (int i = 0; i < 4; i++) {
            assertThatThrownBy(() -> RowConstraintValidator.validate("(function() { while (true) {} })()", Map.of()))
                    .hasMessageContaining("failed to evaluate");
        }
        assertThatCode(() -> RowConstraintValidator.validate("{a: 1}", Map.of())).doesNotThrowAnyException();
    }

    @Test
    void permissionsFollowTheirDomainsRules() {
        Role role = Role.builder().id(UUID.randomUUID()).name("reader").build();
        assertThatCode(() -> Permission.buildHttpPermission("/service/items", Action.GET).bind(role).validate())
                .doesNotThrowAnyException();
        assertThatCode(() -> Permission.buildTabularPermission("/", Action.READ, ConstraintType.COLUMN, "a").bind(role).validate())
                .doesNotThrowAnyException();
        assertThatThrownBy(() -> Permission.buildHttpPermission("/service/items", Action.GET).validate())
                .hasMessageContaining("roleId");
        assertThatThrownBy(() -> Permission.buildTabularPermission("/db/x", Action.GET, ConstraintType.ROW, "{a: 1}").bind(role).validate())
                .hasMessageContaining("not supported in domain");
        assertThatThrownBy(() -> Permission.buildHttpPermission("/db/items", Action.GET).bind(role).validate())
                .hasMessageContaining("must be '/', or else start with '/policy' or '/service' or '/ui'");
        assertThatThrownBy(() -> Permission.buildTabularPermission("/db/x", Action.CREATE, ConstraintType.COLUMN, "a").bind(role).validate())
                .hasMessageContaining("combination of Action CREATE and ConstraintType COLUMN");
        assertThatThrownBy(() -> Permission.buildTabularPermission("/db/x", Action.READ, ConstraintType.COLUMN, "a,-b").bind(role).validate())
                .isInstanceOf(DtoValidationException.class);
    }

    @Test
    void dtoHelpersPagingAndLockStatusesCheckTheirValues() {
        assertThatCode(() -> AbstractDto.validateIsEcmascriptIdentifier("$core_1", "namespace")).doesNotThrowAnyException();
        assertThatThrownBy(() -> AbstractDto.validateIsEcmascriptIdentifier("a-b", "namespace")).isInstanceOf(DtoValidationException.class);
        assertThatThrownBy(() -> AbstractDto.validateIsNotBlank(" ", "name")).hasMessage("name must not be null, empty, or whitespace.");
        assertThatCode(() -> AbstractDto.validateTimezone("America/Chicago")).doesNotThrowAnyException();
        assertThatThrownBy(() -> AbstractDto.validateTimezone("Mars/Base")).isInstanceOf(DtoValidationException.class);
        assertThatThrownBy(() -> AbstractDto.validateLocale("not a locale")).isInstanceOf(DtoValidationException.class);
        assertThatThrownBy(() -> DebugUserCredentials.build("alice", " ").validate()).hasMessageContaining("tenantCode");

        assertThat(new Pageable(3, 20).getOffset()).isEqualTo(60);
        assertThatThrownBy(() -> new Pageable(-1, 20)).isInstanceOf(DtoValidationException.class);
        assertThatThrownBy(() -> new Pageable(0, 0)).isInstanceOf(DtoValidationException.class);

        assertThat(LockStatus.fromString("DISABLED, UNLOCKED,DISABLED")).isEqualTo(EnumSet.of(LockStatus.DISABLED, LockStatus.UNLOCKED));
        assertThat(LockStatus.fromString(" ")).isEmpty();
        assertThat(LockStatus.fromString(LockStatus.toString(EnumSet.allOf(LockStatus.class)))).isEqualTo(EnumSet.allOf(LockStatus.class));
        assertThatThrownBy(() -> LockStatus.fromString("disabled")).isInstanceOf(HttpBadRequest.class);
    }
}
