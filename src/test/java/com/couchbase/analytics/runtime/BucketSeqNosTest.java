package com.couchbase.analytics.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.couchbase.client.dcp.state.SessionState;

/**
 * The rule behind scan_consistency=request_plus: a dataset has caught up with its collection once
 * its seqno in every vbucket reaches the collection's high seqno in that vbucket, as fetched when the
 * request came in.
 */
public class BucketSeqNosTest {
    private static final int CID = 8;

    private static BucketSeqNos collectionHighSeqnos(long... highs) {
        SessionState session = new SessionState("bucket-uuid", highs.length);
        for (short vb = 0; vb < highs.length; vb++) {
            session.getCollectionState(CID).setMasterSeqno(vb, highs[vb]);
        }
        return BucketSeqNos.of(System.nanoTime(), session, CID);
    }

    private static BucketSeqNos datasetSeqnos(long... seqs) {
        DcpBucketState state = new DcpBucketState(seqs.length);
        for (short vb = 0; vb < seqs.length; vb++) {
            state.update(vb, 1, seqs[vb], seqs[vb]);
        }
        return BucketSeqNos.of(state);
    }

    @Test
    public void datasetCatchesUpWhenEveryVbucketReachesTheCollection() {
        BucketSeqNos kv = collectionHighSeqnos(5, 0, 7);
        assertFalse(datasetSeqnos(5, 0, 6).greaterThanOrEqual(kv));
        assertTrue(datasetSeqnos(5, 0, 7).greaterThanOrEqual(kv));
        // seqnos of other collections in the same vbucket move the dataset past the collection
        assertTrue(datasetSeqnos(9, 3, 7).greaterThanOrEqual(kv));
    }

    @Test
    public void mergedSeqnosOnlyMoveForward() {
        BucketSeqNos merged = datasetSeqnos(5, 5, 5);
        merged.update(datasetSeqnos(3, 8, 5));
        assertTrue(merged.greaterThanOrEqual(datasetSeqnos(5, 8, 5)));
        assertFalse(merged.greaterThanOrEqual(datasetSeqnos(5, 9, 5)));
        merged.min(datasetSeqnos(4, 9, 5));
        assertFalse(merged.greaterThanOrEqual(datasetSeqnos(5, 8, 5)));
        assertTrue(merged.greaterThanOrEqual(datasetSeqnos(4, 8, 5)));
    }
}
