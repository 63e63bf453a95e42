// Stand-in for the change-stream client's collection-dropped event, not the real library.
package com.couchbase.client.dcp.message;

public class CollectionDropped extends DcpSystemEvent {
    private final int collectionId;

    CollectionDropped(short vbucket, long seqno, long manifestUid, int scopeId, int collectionId) {
        super(Type.COLLECTION_DROPPED, vbucket, seqno, manifestUid, scopeId, "");
        this.collectionId = collectionId;
    }

    public int getCollectionId() {
        return collectionId;
    }
}
