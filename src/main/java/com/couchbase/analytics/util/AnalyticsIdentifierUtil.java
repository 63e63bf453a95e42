/*
 * Maps the internal identifiers "dataset" and "dataverse" to the user-facing wording "analytics
 * collection" and "analytics scope". The modifier picks the bare, article-prefixed or plural form.
 * For example, ("dataset", PLURAL) gives "analytics collections" and ("dataverse", SINGULAR) gives
 * "an analytics scope". Any other identifier throws IllegalArgumentException.
 */
package com.couchbase.analytics.util;

import org.apache.asterix.common.api.IIdentifierMapper;

public class AnalyticsIdentifierUtil {
    private AnalyticsIdentifierUtil() {
    }

    private static final String COLLECTION = "analytics collection";
    private static final String SINGULAR_COLLECTION = "an " + COLLECTION;
    private static final String PLURAL_COLLECTION = COLLECTION + "s";
    private static final String SCOPE = "analytics scope";
    private static final String SINGULAR_SCOPE = "an " + SCOPE;
    private static final String PLURAL_SCOPE = SCOPE + "s";

    /**
     * A null identifier makes the String switch throw NullPointerException. The default arms
     * reject any modifier beyond NONE, SINGULAR and PLURAL.
     */
    public static final IIdentifierMapper IDENTIFIER_MAPPER = (identifier, modifier) -> {
        switch (identifier) {
            case "dataset":
                return switch (modifier) {
                    case NONE -> COLLECTION;
                    case SINGULAR -> SINGULAR_COLLECTION;
                    case PLURAL -> PLURAL_COLLECTION;
                    default -> throw new IllegalArgumentException("unknown modifier " + modifier);
                };
            case "dataverse":
                return switch (modifier) {
                    case NONE -> SCOPE;
                    case SINGULAR -> SINGULAR_SCOPE;
                    case PLURAL -> PLURAL_SCOPE;
                    default -> throw new IllegalArgumentException("unknown modifier " + modifier);
                };
            default:
                throw new IllegalArgumentException("unmapped identifier: " + identifier);
        }
    };

}
