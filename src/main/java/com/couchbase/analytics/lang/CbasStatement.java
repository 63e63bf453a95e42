/*
 * Lists the custom statement kinds whose constant names the statements report.
 */
package com.couchbase.analytics.lang;

public enum CbasStatement {
    LINK_CREATE,
    LINK_ALTER,
    LINK_DROP,
    LINK_CONNECT,
    LINK_DISCONNECT,
    COLLECTION_ALTER
}
