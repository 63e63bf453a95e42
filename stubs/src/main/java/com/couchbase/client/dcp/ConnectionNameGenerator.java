// Stand-in for the change-stream client's connection name generator, not the real library.
package com.couchbase.client.dcp;

public interface ConnectionNameGenerator {
    String name();
}
