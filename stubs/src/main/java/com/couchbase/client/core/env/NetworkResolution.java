// Stand-in for the key-value client library's network resolution setting, not the real library.
package com.couchbase.client.core.env;

public enum NetworkResolution {
    DEFAULT,
    EXTERNAL
}
