// Stand-in for the change-stream client's conductor, not the real library: only the bucket uuid
// lookup from a bucket uri.
package com.couchbase.client.dcp.conductor;

public final class Conductor {
    private Conductor() {
    }

    /** The bucket_uuid parameter of a uri such as /pools/default/buckets/b?bucket_uuid=…, or "". */
    public static String getUuid(String uri) {
        if (uri == null) {
            return "";
        }
        int at = uri.indexOf("bucket_uuid=");
        if (at < 0) {
            return "";
        }
        String rest = uri.substring(at + "bucket_uuid=".length());
        int end = rest.indexOf('&');
        return end < 0 ? rest : rest.substring(0, end);
    }
}
