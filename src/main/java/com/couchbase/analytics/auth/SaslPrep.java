package com.couchbase.analytics.auth;

import com.ongres.saslprep.SASLprep;

/**
 * SASLprep (RFC 4013) of the user name and password that a SCRAM-SHA exchange sends, done by the
 * saslprep library.
 */
final class SaslPrep {
    private static final SASLprep PROFILE = new SASLprep();

    private SaslPrep() {
    }

    /**
     * Prepares a stored string: unassigned code points are refused as well as prohibited ones.
     *
     * @throws IllegalArgumentException if the string holds a character that SASLprep prohibits
     */
    static String saslPrepStored(String value) {
        return PROFILE.prepareStored(value);
    }
}
