/*
 * Registers a passphrase in exchange for an id, resolves that id back to raw bytes, and destroys
 * it when it is no longer needed. PassphraseType names the kinds, each with a lowercase public id.
 */
package com.couchbase.analytics.auth;

import org.apache.hyracks.api.exceptions.HyracksDataException;

public interface IPassphraseResolver {
    enum PassphraseType {
        NONE,
        PLAIN,
        REST;

        public String publicId() {
            return name().toLowerCase();
        }

        /**
         * Case is ignored, so "Rest" finds REST; a null argument throws NullPointerException, and
         * an unmatched id returns null.
         */
        public static PassphraseType findByPublicId(String publicId) {
            if (publicId == null) {
                throw new NullPointerException();
            }
            for (PassphraseType type : values()) {
                if (publicId.equalsIgnoreCase(type.publicId())) {
                    return type;
                }
            }
            return null;
        }
    }

    IPassphraseId register(Passphrase passphrase) throws HyracksDataException;

    void destroy(IPassphraseId passphraseId) throws HyracksDataException;

    byte[] resolve(IPassphraseId passphraseId) throws HyracksDataException;
}
