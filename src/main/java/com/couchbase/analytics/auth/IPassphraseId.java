/*
 * Marker type for passphrase identifiers, Serializable so they can go through Java serialization.
 */
package com.couchbase.analytics.auth;

import java.io.Serializable;

public interface IPassphraseId extends Serializable {

}
