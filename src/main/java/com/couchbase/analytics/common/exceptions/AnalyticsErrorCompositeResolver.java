package com.couchbase.analytics.common.exceptions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.exceptions.IFormattedException;

/**
 * A resolver composed of several regex patterns, each associated with an analytics error.
 * The error of the first registered pattern that matches the string form of the source exception is returned.
 */
public class AnalyticsErrorCompositeResolver implements AnalyticsErrorResolver {

    /**
     * Kept in registration order, which decides which pattern wins.
     */
    private List<Pair<Pattern, AnalyticsError>> elements = new ArrayList<>();

    /**
     * Registers a pattern and the analytics error it resolves to.
     *
     * @param pattern the regex
     * @param error   the analytics error returned when the pattern matches
     */
    public void addComposite(String pattern, AnalyticsError error) {
        elements.add(ImmutablePair.of(Pattern.compile(pattern), error));
    }

    @Override
    public AnalyticsError resolve(IFormattedException ex) {
        // Patterns are matched against toString, not getMessage.
        String input = ex.toString();
        // matches() needs the whole string to match, so a pattern for a fragment needs ".*" around
        // it. The first match wins; with no match the result is null.
        return elements.stream().filter(entry -> entry.getLeft().matcher(input).matches()).map(Pair::getValue)
                .findFirst().orElse(null);
    }
}
