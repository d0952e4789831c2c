package com.jalrebex.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrebex.auth.client.Mapper;
import com.jalrebex.auth.constraint.JavascriptHelper;
import com.jalrebex.auth.constraint.Policy;
import com.jalrebex.auth.constraint.PolicyCompiler;
import com.jalrebex.auth.constraint.Resource;
import com.jalrebex.auth.dto.Action;
import com.jalrebex.auth.dto.ConstraintType;
import com.jalrebex.auth.dto.Permission;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PolicyTest {
    private static final UUID ROLE = UUID.randomUUID();

    private static Permission http(String resource, Action action) {
        Permission permission = Permission.buildHttpPermission(resource, action);
        permission.setRoleId(ROLE);
        return permission;
    }

    private static Permission tabular(String resource, Action action, ConstraintType type, String body) {
        Permission permission = Permission.buildTabularPermission(resource, action, type, body);
        permission.setRoleId(ROLE);
        return permission;
    }

    private static Resource r(String path) {
        return new Resource(path);
    }

    @Test
    void httpPermissionsAllowTheirActionOnTheResourceItsChildrenAndWildcardMatches() {
        Policy policy = new PolicyCompiler(List.of(
                http("/service/items", Action.GET),
                http("/service/orders/{id}/lines", Action.PUT),
                http("/service/codes/r{[0-9]+}", Action.DELETE),
                http("/service/[red,blue]", Action.POST))).compile();

        assertThat(policy.canDoUnconstrained(Action.GET, r("/service/items"))).isTrue();
        assertThat(policy.canDoUnconstrained(Action.GET, r("/service/items/5/parts"))).isTrue();
        assertThat(policy.canDoUnconstrained(Action.POST, r("/service/items"))).isFalse();
        assertThat(policy.canDoUnconstrained(Action.GET, r("/service"))).isFalse();
        assertThat(policy.canDoUnconstrained(Action.PUT, r("/service/orders/42/lines/1"))).isTrue();
        assertThat(policy.canDoUnconstrained(Action.PUT, r("/service/orders/42"))).isFalse();
        assertThat(policy.canDoUnconstrained(Action.DELETE, r("/service/codes/123"))).isTrue();
        assertThat(policy.canDoUnconstrained(Action.DELETE, r("/service/codes/abc"))).isFalse();
        assertThat(policy.canDoUnconstrained(Action.POST, r("/service/blue"))).isTrue();
        assertThat(policy.canDoUnconstrained(Action.POST, r("/service/green"))).isFalse();
        assertThat(policy.hasErrors()).isFalse();
        // Regex matches share their threads instead of leaving one behind per match.
        int threads = Thread.activeCount();
        for (int i = 0; i < 30; i++) {
            policy.canDoUnconstrained(Action.DELETE, r("/service/codes/" + i));
        }
        assertThat(Thread.activeCount() - threads).isLessThan(10);
    }

    @Test
    void rowAndColumnConstraintsAreMergedAndBothAreNeeded() {
        Policy policy = new PolicyCompiler(List.of(
                tabular("/db/sales", Action.READ, ConstraintType.ROW, "{store: '1', region: 'x'}"),
                tabular("/db/sales", Action.READ, ConstraintType.ROW, "{store: '2', region: 'x'}"),
                tabular("/db/sales", Action.READ, ConstraintType.COLUMN, "amount"),
                tabular("/db/sales", Action.READ, ConstraintType.COLUMN, "date"),
                tabular("/db/stock", Action.UPDATE, ConstraintType.ROW, "{store: '1'}"))).compile();

        Map<ConstraintType, ?> constraints = policy.canDoConstraints(Action.READ, r("/db/sales/2020")).get();

        assertThat(constraints.get(ConstraintType.ROW).toString()).isEqualTo("[{\"region\":\"x\",\"store\":[\"1\",\"2\"]}]");
        assertThat(constraints.get(ConstraintType.COLUMN).toString()).isEqualTo("[amount,date]");
        assertThat(policy.canDoUnconstrained(Action.READ, r("/db/sales"))).isFalse();
        // A row constraint without a column constraint blocks the resource.
        assertThat(policy.canDoConstraints(Action.UPDATE, r("/db/stock"))).isEmpty();
    }

    @Test
    void decimalRowValuesAndEveryHiddenColumnAreKept() {
        Policy policy = new PolicyCompiler(List.of(
                tabular("/db/prices", Action.READ, ConstraintType.ROW, "{price: 1.5}"),
                tabular("/db/prices", Action.READ, ConstraintType.ROW, "{price: 2.5}"),
                tabular("/db/prices", Action.READ, ConstraintType.ROW, "{store: '9'}"),
                tabular("/db/prices", Action.READ, ConstraintType.COLUMN, "-ssn,-ssn_hash,-a,-a.b"),
                tabular("/db/stores", Action.READ, ConstraintType.ROW, "{price: [1.5, 2.5]}"),
                tabular("/db/stores", Action.READ, ConstraintType.COLUMN, "-a,-b"),
                tabular("/db/stores", Action.READ, ConstraintType.COLUMN, "-b.c,-bc"),
                tabular("/db/lots", Action.READ, ConstraintType.ROW, "{lot: [1, null]}"),
                tabular("/db/lots", Action.READ, ConstraintType.ROW, "{lot: 2}"),
                tabular("/db/lots", Action.READ, ConstraintType.COLUMN, "a"),
                tabular("/db/lots", Action.READ, ConstraintType.COLUMN, "-a.b"))).compile();

        Map<ConstraintType, ?> prices = policy.canDoConstraints(Action.READ, r("/db/prices")).get();
        Map<ConstraintType, ?> stores = policy.canDoConstraints(Action.READ, r("/db/stores")).get();
        Map<ConstraintType, ?> lots = policy.canDoConstraints(Action.READ, r("/db/lots")).get();

        assertThat(prices.get(ConstraintType.ROW).toString()).isEqualTo("[{\"price\":[1.5,2.5]}, {\"store\":\"9\"}]");
        assertThat(prices.get(ConstraintType.COLUMN).toString()).isEqualTo("[-a,-ssn,-ssn_hash]");
        assertThat(stores.get(ConstraintType.ROW).toString()).isEqualTo("[{\"price\":[1.5,2.5]}]");
        // Merged, a column stays hidden only where both hide it.
        assertThat(stores.get(ConstraintType.COLUMN).toString()).isEqualTo("[-b.c]");
        // A null array slot is kept, and a column allows its sub-fields.
        assertThat(lots.get(ConstraintType.ROW).toString()).isEqualTo("[{\"lot\":[null,1,2]}]");
        assertThat(lots.get(ConstraintType.COLUMN).toString()).isEqualTo("[*]");
    }

    @Test
    void bindingsAreSubstitutedAndBadPermissionsBecomeErrors() throws Exception {
        Permission bad = tabular("/db/sales", Action.READ, ConstraintType.ROW, "42");
        Permission badResource = http("no-slash", Action.GET);
        Permission quotesUrl = tabular("/db/links", Action.READ, ConstraintType.ROW, "{url: 'http://x'");
        Policy policy = new PolicyCompiler(List.of(
                badResource,
                quotesUrl,
                http("/service/${tenant}/items", Action.GET),
                tabular("/db/${tenant}", Action.READ, ConstraintType.ROW, "{store: storeId}"),
                tabular("/db/${tenant}", Action.READ, ConstraintType.COLUMN, "-secret"),
                bad),
                JavascriptHelper.prepareBindings(Map.of("tenant", "acme", "storeId", "7"))).compile();

        assertThat(policy.canDoUnconstrained(Action.GET, r("/service/acme/items"))).isTrue();
        assertThat(policy.canDoConstraints(Action.READ, r("/db/acme")).get().get(ConstraintType.ROW).toString())
                .isEqualTo("[{\"store\":\"7\"}]");
        assertThat(policy.hasErrors()).isTrue();
        assertThat(policy.errors()).hasSize(3)
                .anySatisfy(error -> assertThat(error).startsWith(
                        "/__errors/roles/" + ROLE + "/permissions/" + bad.getId() + "/messages/Javascript error"))
                .anySatisfy(error -> assertThat(error).startsWith("/__errors/roles/" + ROLE + "/permissions/"
                        + badResource.getId() + "/messages/Resource path must start with '/': no-slash"))
                .anySatisfy(error -> assertThat(error).contains(
                        quotesUrl.getId() + "/messages/Javascript error in Row Constraint '{url: 'http://x''"));
    }

    @Test
    void aPolicyReadsBackFromItsJson() throws Exception {
        Policy policy = new PolicyCompiler(List.of(
                http("/service/items", Action.GET),
                tabular("/db/sales", Action.READ, ConstraintType.ROW, "{store: '1'}"),
                tabular("/db/sales", Action.READ, ConstraintType.COLUMN, "amount"))).compile();

        String json = Mapper.JSON.getObjectMapper().writeValueAsString(policy);
        Policy read = Mapper.JSON.getObjectMapper().readValue(json, Policy.class);

        assertThat(json).contains("\"GET_NULL\":{\"/service/items\":[\"\"]}");
        assertThat(read).isEqualTo(policy);
        assertThat(read.canDoUnconstrained(Action.GET, r("/service/items/1"))).isTrue();
    }
}
