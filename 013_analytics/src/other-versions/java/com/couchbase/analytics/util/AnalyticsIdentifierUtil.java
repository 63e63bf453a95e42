/*
 * Supplies a mapper that rewrites the internal terms "dataset" and "dataverse" into the
 * user-facing phrases "analytics collection" and "analytics scope". The modifier picks the bare,
 * singular-with-article or plural form. Any other identifier, or a modifier outside the three
 * handled, throws IllegalArgumentException.
 */
package com.couchbase.analytics.util;

import org.apache.asterix.common.api.IIdentifierMapper;

public class AnalyticsIdentifierUtil {
    private static final String COLLECTION = "analytics collection";
    private static final String SINGULAR_COLLECTION = "an analytics collection";
    private static final String PLURAL_COLLECTION = "analytics collections";
    private static final String SCOPE = "analytics scope";
    private static final String SINGULAR_SCOPE = "an analytics scope";
    private static final String PLURAL_SCOPE = "analytics scopes";

    /**
     * Example: ("dataverse", PLURAL) gives "analytics scopes", and ("dataset", SINGULAR) gives "an
     * analytics collection".
     */
    public static final IIdentifierMapper IDENTIFIER_MAPPER = (identifier, modifier) -> {
        switch (identifier) {
            case "dataset":
                switch (modifier) {
                    case NONE:
                        return COLLECTION;
                    case SINGULAR:
                        return SINGULAR_COLLECTION;
                    case PLURAL:
                        return PLURAL_COLLECTION;
                    default:
                        throw new IllegalArgumentException("unknown modifier " + modifier);
                }
            case "dataverse":
                switch (modifier) {
                    case NONE:
                        return SCOPE;
                    case SINGULAR:
                        return SINGULAR_SCOPE;
                    case PLURAL:
                        return PLURAL_SCOPE;
                    default:
                        throw new IllegalArgumentException("unknown modifier " + modifier);
                }
            default:
                throw new IllegalArgumentException("unmapped identifier: " + identifier);
        }
    };

    /**
     * The private constructor keeps this class a static holder for the mapper.
     */
    private AnalyticsIdentifierUtil() {
    }
}
