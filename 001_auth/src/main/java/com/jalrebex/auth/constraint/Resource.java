package com.jalrebex.auth.constraint;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A unix-like resource path. E.g., "/foo/bar/baz".
 */
public class Resource implements Comparable<Resource> {

    private static final Logger log = LogManager.getLogger(Resource.class);

    /**
     * Runs the time-limited regex matches, on pool threads that are reused from match to match. They
     * are daemons, so they don't keep an application running.
     */
    private static final SimpleTimeLimiter regexLimiter =
            new SimpleTimeLimiter(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).build()));

    private final List<String> segments;

    // Resource creation

    public Resource(final String resource) {
        // All whitespace is removed first, so " /a / b " becomes "/a/b". split drops trailing
        // empties, so "/a/" yields ["a"] and equals "/a". An empty string fails the '/' check.
        String normalized = resource.replaceAll("\\s+", "");
        if (normalized.contains("//")) {
            throw new IllegalArgumentException("Resource path must not have empty segments: " +
                                               normalized);
        } else if (!normalized.startsWith("/")) {
            throw new IllegalArgumentException("Resource path must start with '/': " + normalized);
        } else {
            // "/" is the root, with no segments.
            this.segments = Collections.unmodifiableList(
                ("/".equals(normalized) ?
                 new ArrayList<>() :
                 Arrays.asList( normalized.substring(1).split("/"))));
        }
    }

    /**
     * The list is stored as given, without validation, so its mutability is the caller's.
     */
    public Resource(final List<String> segments) {
        this.segments = segments;
    }

    /**
     * Returns true if segment is a valid resource segment
     *
     * @param segment a resource path segment
     */
    public static boolean validSegment(final String segment) {
        return StringUtils.isNotBlank(segment) && !segment.contains("/");
    }

    // Resource properties/operations

    public List<String> getSegments() { return segments; }

    /** Replace wildcard segments with "{}" */
    public Resource normalize() {
        return new Resource(segments.stream().map(
            (seg) -> isWildcardSegment(seg) ? "{}" : seg ).collect(Collectors.toList()));
    }

    /** Replace javascript and wildcard segments with "{}" */
    public Resource queryable() {
        
        return new Resource(
            segments.stream()
                    .map( (segment) -> !isJavascriptSegment(segment) &&
                                       !isWildcardSegment(segment) ? segment : "{}" )
                    .collect(Collectors.toList()));
    }

    /** Return an Optional parent to this resource */
    public Optional<Resource> parent() {
        // The root has no parent. The parent shares a subList view of this resource's segments.
        return segments.isEmpty() ?
                 Optional.empty() :
                 Optional.of(new Resource(segments.subList(0, segments.size() - 1)));
    }

    /** Return the first ancestor resource contained in a list of resources */
    Optional<Resource> nearestAncestor(final List<Resource> resources) {
        Optional<Resource> result = Optional.empty();
        // Starts at the parent, so this resource never counts as its own ancestor. The nearest
        // listed ancestor wins, and matching uses equals, so a wildcard segment matches only
        // itself.
        for (Optional<Resource> opt = parent(); opt.isPresent(); opt = opt.get().parent()) {
            if (resources.contains(opt.get())) {
                result = opt;
                break;
            }
        }
        return result;
    }

    public String toString() {
        return "/" + String.join("/", segments);
    }

    @Override
    public int compareTo(final Resource other) {
        // Segments compare lexicographically, then shorter paths come first: "/a" < "/a/b" < "/b".
        // '{' sorts after lowercase letters in ASCII, so "/a/{}" sorts after "/a/b".
        for (int i = 0; i < Math.min(segments.size(), other.segments.size()); i++) {
            int c = segments.get(i).compareTo(other.segments.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(segments.size(), other.segments.size());
    }

    /**
     * Wildcard-aware lookup of a list of resources for this resource. This resource
     * and then each of its ancestors is checked, first for a direct match and then
     * for a wildcard match, searching the list in reverse order.
     * If no resource matches, Optional.empty() is returned.
     *
     * @param resources The list of resources to search
     */
    public Optional<Resource> wildcardLookup(final List<Resource> resources) {
        Optional<Resource> optResource;
        // This is a reversed view, so later-sorted wildcards are tried first.
        List<Resource> reversedResources = Lists.reverse(resources);
        for (optResource = Optional.of(this); optResource.isPresent(); optResource = optResource.get().parent()) {
            Resource resource = optResource.get();
            // First check if we have a direct match.
            if (resources.contains(resource)) {
                return optResource;
            }
            // Then check if there is a wildcard match.
            Optional<Resource> optMatch = reversedResources.stream().filter(resource::matches).findFirst();
            if (optMatch.isPresent()) {
                return optMatch;
            }
        }
        return Optional.empty();
    }

    /**
     * Does a resource match a wildcard resource?
     *
     * @param wildcard The (potential) wildcard resource we're testing the match of.
     *
     * @return true if and only if every segment matches
     */
    boolean matches(final Resource wildcard) {
        boolean match = false;
        // A wildcard segment stands for exactly one segment and never spans several.
        if (segments.size() == wildcard.segments.size()) {
            match = true;
            for (int i = 0; match && i < wildcard.segments.size(); i++) {
                match = segmentMatches(segments.get(i), wildcard.segments.get(i));
            }
        }
        return match;
    }

    // Private segment methods

    /**
     * Does a resource segment match a wildcard segment?
     *
     * @param segment The segment on which this is built (i.e. grounded)
     * @param wildcardSegment The wildcard segment in which we're testing containing
     *
     * @return true if and only if there's a match
     */
    private boolean segmentMatches(final String segment, final String wildcardSegment) {
        // The regex check runs last and only when every cheaper test has failed.
        return  segment.equals(wildcardSegment)         ||
                isWildcardSegment(wildcardSegment)      ||
                (isArraySegment(wildcardSegment) && arraySegmentMatches(segment, wildcardSegment)) ||
                (isRegexSegment(wildcardSegment) && regexSegmentMatches(segment, wildcardSegment));
    }

    private boolean isArraySegment(final String segment) {
        return segment.startsWith("[") && segment.endsWith("]");
    }

    private boolean arraySegmentMatches(final String segment, final String arraySegment) {
        // "[a,b]" matches "a" or "b" but not "ab". The segment is quoted, so regex characters in
        // it are taken literally.
        return arraySegment.matches(".*[\\[,]" + Pattern.quote(segment) + "[,\\]].*");
    }

    private boolean isJavascriptSegment(final String segment) {
        return segment.startsWith("${") && segment.endsWith("}");
    }

    private boolean isRegexSegment(final String segment) {
        return segment.startsWith("r{") && segment.endsWith("}");
    }

    private boolean regexSegmentMatches(final String segment, final String regexSegment) {
        // "r{\d+}" yields the regex "\d+". String.matches requires the whole segment to match.
        String regex = regexSegment.substring(2, regexSegment.length() - 1);
        Callable<Boolean> work = () -> Pattern.matches(regex, new InterruptibleSegment(segment));
        try {
            // Any exception is logged as a timeout and counts as no match. That includes passing
            // the one-second limit, which interrupts and so ends the match, and an invalid regex.
            return regexLimiter.callWithTimeout(work, 1000, TimeUnit.MILLISECONDS, true);
        } catch (Exception exc) {
            log.error("regexSegmentMatches(\"" + segment + "\", \"" + regexSegment + "\") timed out", exc);
            return false;
        }
    }

    /**
     * A segment as a regex match reads it: once the matching thread is interrupted, reading a
     * character throws, so the match ends instead of running on.
     */
    private static final class InterruptibleSegment implements CharSequence {
        private final CharSequence characters;

        InterruptibleSegment(final CharSequence characters) {
            this.characters = characters;
        }

        @Override
        public char charAt(final int index) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Regex match interrupted");
            }
            return characters.charAt(index);
        }

        @Override
        public int length() {
            return characters.length();
        }

        @Override
        public CharSequence subSequence(final int start, final int end) {
            return new InterruptibleSegment(characters.subSequence(start, end));
        }

        @Override
        public String toString() {
            return characters.toString();
        }
    }

    private boolean isWildcardSegment(final String segment) {
        // "{}" and "{id}" both count. "${x}" and "r{x}" do not, because their first character
        // differs.
        return segment.startsWith("{") && segment.endsWith("}");
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Resource)) return false;
        final Resource other = (Resource) o;
        if (!other.canEqual(this)) return false;
        final Object thisSegments = this.getSegments();
        final Object otherSegments = other.getSegments();
        if (thisSegments == null ? otherSegments != null : !thisSegments.equals(otherSegments)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Resource;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object thisSegments = this.getSegments();
        result = result * PRIME + (thisSegments == null ? 43 : thisSegments.hashCode());
        return result;
    }
}
