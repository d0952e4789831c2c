package com.jalrebex.auth.constraint;

import com.fasterxml.jackson.annotation.JsonValue;
import com.jalrebex.auth.dto.ConstraintType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Represents a column-name constraint, which can be a complement of fixed sets of names.
 *
 * Such a constraint is represented syntactically as a comma-separated list of
 * "positive" column names or of "negative" column names (which are prefixed with
 * a hyphen). E.g. "this,that" or "-this,-that".
 *
 * See {@link #merge} & {@link #ColumnConstraint(String)} for how parts of a
 * constraint can be "fused", reducing the number of column names in it.
 *
 */
public class ColumnConstraint extends Constraint<ColumnConstraint> {

    private static final String WILDCARD = "*";
    private final Set<String> positives = new HashSet<>();
    private final Set<String> negatives = new HashSet<>();

    // a field name is an optional hyphen followed by period-separated name segments
    private static Pattern fieldNamePattern;
    static {
        // A name segment starts with a letter or underscore and continues with letters, digits or
        // underscores. E.g. "a.b_2" and "-x" match, but "2a" does not.
        String startName = "[_\\p{L}][_\\p{LD}]*";
        String field = String.format("[-]?(%s)([.]%s)*", startName, startName);
        fieldNamePattern = Pattern.compile(field);
    }

    /**
     * Negatives are stored without their hyphen, and empty names are dropped. A constraint left
     * with no negatives gets the "*" negative, which marks a positive-only list; toString never
     * prints it.
     */
    public ColumnConstraint(String constraint) {
        constraint = ConstraintType.COLUMN.validateAndNormalize(constraint);
        final List<String> names = Arrays.asList(constraint.split(","));
        names.forEach(name -> {
            if (name.startsWith("-")) {
                negatives.add(name.substring(1));
            } else if (!"".equals(name)) {
                positives.add(name);
            }
        });
        compress(positives);
        // A negative inside another one is already hidden by it: "-a,-a.b" becomes "-a".
        compress(negatives);
        if (negatives.isEmpty()) {
            negatives.add(WILDCARD);
        }
    }

    /**
     * Combines two constraints into one that allows what either allows. E.g. "a" with "b" gives
     * "a,b", "-a,-b" with "-b,-c" gives "-b", and "a" with "-a,-b" gives "-b". Never empty.
     */
    @Override
    Optional<ColumnConstraint> merge(ColumnConstraint other) {
        final ColumnConstraint result = copy();
        result.positives.addAll(other.positives);
        compress(result.positives);
        // A "*" negative marks a positive-only list, so the other side's negatives apply
        // unchanged.
        if (result.negatives.contains(WILDCARD)) {
            result.negatives.clear();
            result.negatives.addAll(other.negatives);
        } else if (!other.negatives.contains(WILDCARD)) {
            final ColumnConstraint otherCopy = other.copy();
            result.compressNegatives(otherCopy);
            otherCopy.compressNegatives(this);
            // Each side's negatives are first widened to the other's longer names, so retainAll
            // keeps the names excluded by both.
            result.negatives.retainAll(otherCopy.negatives);
        }
        compress(result.negatives);
        // A positive allows its own sub-fields too, so "a" merged with "-a.b" hides nothing.
        result.negatives.removeIf(negative -> result.positives.stream()
                .anyMatch(positive -> negative.equals(positive) || negative.startsWith(positive + ".")));
        // Without a "*" negative the result is in negative form, where positives add nothing.
        if (!(result.negatives.contains(WILDCARD) || result.positives.contains(WILDCARD))) {
            result.positives.clear();
        }
        if (result.positives.contains(WILDCARD) || result.negatives.isEmpty()) {
            // Everything is allowed:
            result.positives.clear();
            result.positives.add(WILDCARD);
            result.negatives.clear();
        }
        return Optional.of(result);
    }

    // REMOVE NAMES WHOSE ANCESTOR IS ALSO IN THE SET (THE POSITIVES, OR THE NEGATIVES):
    private static void compress(Set<String> names) {
        final Set<String> compressed = new HashSet<>();
        names.forEach(name -> {
            boolean shaded = false;
            List<String> split = Arrays.asList(name.split("\\."));
            // Only proper prefixes are checked, e.g. "a.b.c" tests "a.b" and then "a". So "a,a.b"
            // compresses to "a".
            for (int nParts = split.size() - 1; nParts > 0; nParts--) {
                final String prefix = String.join(".", split.subList(0, nParts));
                if (names.contains(prefix)) {
                    shaded = true;
                    break;
                }
            }
            if (!shaded) {
                compressed.add(name);
            }
        });
        names.clear();
        names.addAll(compressed);
    }

    // REPLACE NEGATIVES THAT ARE ANCESTORS OF LONGER NEGATIVES OF THE OTHER CONSTRAINT BY THOSE:
    private void compressNegatives(ColumnConstraint other) {
        final Set<String> newNegatives = new HashSet<>();
        final Set<String> artifacts = new HashSet<>();
        negatives.forEach(negative -> {
            other.negatives.forEach(otherNegative -> {
                if (otherNegative.startsWith(negative + ".")) {
                    newNegatives.add(otherNegative);
                    artifacts.add(negative);
                }
            });
        });
        // Changes are applied after iterating, since other may be this same constraint.
        negatives.addAll(newNegatives);
        negatives.removeAll(artifacts);
    }

    @Override
    ColumnConstraint copy() {
        // Round-trips through the string form, which re-runs the constructor's parsing and
        // compression.
        return new ColumnConstraint(toString());
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses the sorted string form, so the order of names in the source string does
        // not matter.
        return other instanceof ColumnConstraint && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    @JsonValue
    public String toString() {
        List<String> names = positives.stream().sorted().collect(Collectors.toList());
        negatives.stream().filter(x -> !x.equals(WILDCARD)).sorted().forEach(negative -> names.add("-" + negative));
        return String.join(",", names);
    }

    public static void validate(String constraint) {
        constraint = normalizeConstraint(constraint);
        boolean seenNegative = false;
        boolean seenPositive = false;
        // Rules: no empty entries; names match fieldNamePattern unless they are "*" or "-*";
        // positives and negatives never mix. Each failure throws IllegalArgumentException.
        // The limit -1 keeps trailing empty entries, so "a," is caught as an extra comma too.
        for (String column : Arrays.asList(constraint.split(",", -1))) {
            if ("".equals(column)) {
                validationError("Extra comma in constraint: \"%s\"", constraint);
            }
            if (!WILDCARD.equals(column) && !("-" + WILDCARD).equals(column)) {
                if (!fieldNamePattern.matcher(column).matches()) {
                    validationError("Illegal field name in constraint: \"%s\"", column);
                }
                Arrays.stream(column.split("\\.")).filter(x -> "".equals(x)).forEach(x -> {
                    validationError("Extra period in field name: \"%s\"", column);
                });
            }
            if (column.startsWith("-")) {
                seenNegative = true;
            } else {
                seenPositive = true;
            }
            if (seenNegative && seenPositive) {
                validationError("Constraint has both positive and negative field names: \"%s\"", constraint);
            }
        }
    }

    // An empty constraint is treated as "-*":
    private static String normalizeConstraint(String constraint) {
        constraint = normalize(constraint);
        if (constraint == null) {
            validationError("Constraint \"null\" cannot be null");
            return ""; // so compiler doesn't complain
        }
        if ("".equals(constraint)) {
            return "-" + WILDCARD; // never return an empty string
        }
        return constraint;
    }

    // e.g. "this , that," -> "this,that,"
    public static String normalize(String string) {
        return string == null ? null : string.replaceAll("\\s+", "");
    }

    public Set<String> getPositives() {
        return positives;
    }

    public Set<String> getNegatives() {
        return negatives;
    }

}
