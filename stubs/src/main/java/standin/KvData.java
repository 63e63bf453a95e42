// Stand-in for the key-value data service's storage of one bucket, not the real one: documents per
// collection, spread over vbuckets, each vbucket with its own seqnos and failover log.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * The documents of one bucket. A document lives in the vbucket its key hashes to; each change (upsert
 * or delete) and each collection event takes the vbucket's next seqno. A vbucket keeps only the latest
 * change of a key (a deletion stays as a tombstone), like a data node after deduplication. Each
 * vbucket has a uuid, and its failover log starts with that uuid at seqno 0.
 */
public class KvData {
    public static final int DEFAULT_NUM_VBUCKETS = 64;

    /** One change: a mutation, a deletion or a system event. */
    public static final class Item {
        public final String type;
        public final int cid;
        public final String key;
        public final long seq;
        public final long rev;
        public final long cas;
        public final byte[] value;
        public final boolean json;
        public final int flags;
        /** system events: the event name, the manifest uid and the scope id */
        public final String event;
        public final long manifestUid;
        public final long scopeId;

        Item(String type, int cid, String key, long seq, long rev, long cas, byte[] value, boolean json, int flags,
                String event, long manifestUid, long scopeId) {
            this.type = type;
            this.cid = cid;
            this.key = key;
            this.seq = seq;
            this.rev = rev;
            this.cas = cas;
            this.value = value;
            this.json = json;
            this.flags = flags;
            this.event = event;
            this.manifestUid = manifestUid;
            this.scopeId = scopeId;
        }

        public boolean deleted() {
            return "deletion".equals(type);
        }
    }

    public static final class VBucket {
        /** failover log, oldest first: {uuid, seqno} */
        public final List<long[]> failoverLog = new ArrayList<>();
        public final NavigableMap<Long, Item> bySeq = new TreeMap<>();
        final Map<String, Item> byKey = new HashMap<>();
        public long high;

        VBucket(long uuid) {
            failoverLog.add(new long[] { uuid, 0 });
        }

        public long uuid() {
            return failoverLog.get(failoverLog.size() - 1)[0];
        }

        /**
         * Where a stream that starts at start with the given vbucket uuid must roll back to, or -1 when
         * it can start there: a uuid not in the failover log rolls back to 0; a start past the end of
         * that uuid's branch (the next entry's seqno, or the high seqno for the current uuid) rolls
         * back to that end.
         */
        public long rollbackPoint(long uuid, long start) {
            if (start == 0) {
                return -1;
            }
            for (int i = failoverLog.size() - 1; i >= 0; i--) {
                if (failoverLog.get(i)[0] == uuid) {
                    long branchEnd = i == failoverLog.size() - 1 ? high : failoverLog.get(i + 1)[1];
                    return Long.compareUnsigned(start, branchEnd) > 0 ? branchEnd : -1;
                }
            }
            return 0;
        }

        /** The collection's highest seqno in this vbucket (0 when it has none). */
        public long high(int cid) {
            for (Item item : bySeq.descendingMap().values()) {
                if (item.cid == cid) {
                    return item.seq;
                }
            }
            return 0;
        }
    }

    private final VBucket[] vbuckets;
    private long lastCas;

    /** The vbucket uuids derive from the bucket uuid. */
    public KvData(int numVBuckets, String bucketUuid) {
        vbuckets = new VBucket[numVBuckets];
        for (int i = 0; i < numVBuckets; i++) {
            vbuckets[i] = new VBucket(new Random(bucketUuid.hashCode() * 1031L + i).nextLong() & Long.MAX_VALUE);
        }
    }

    public int numVBuckets() {
        return vbuckets.length;
    }

    public VBucket vbucket(int vb) {
        return vbuckets[vb];
    }

    /** The vbucket of a key: CRC32 of the key, bits 16 to 30, modulo the number of vbuckets. */
    public int vbucketOf(String key) {
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return (int) ((crc.getValue() >> 16) & 0x7fff) % vbuckets.length;
    }

    public synchronized Item get(int cid, String key) {
        Item item = vbuckets[vbucketOf(key)].byKey.get(cid + ":" + key);
        return item == null || item.deleted() ? null : item;
    }

    public synchronized Item upsert(int cid, String key, byte[] value, boolean json, int flags) {
        return change("mutation", cid, key, value, json, flags);
    }

    /** Returns null when the collection has no such document. */
    public synchronized Item delete(int cid, String key) {
        return get(cid, key) == null ? null : change("deletion", cid, key, new byte[0], false, 0);
    }

    private Item change(String type, int cid, String key, byte[] value, boolean json, int flags) {
        VBucket vb = vbuckets[vbucketOf(key)];
        Item old = vb.byKey.get(cid + ":" + key);
        if (old != null) {
            vb.bySeq.remove(old.seq);
        }
        long seq = ++vb.high;
        Item item = new Item(type, cid, key, seq, old == null ? 1 : old.rev + 1, nextCas(), value, json, flags, null,
                0, 0);
        vb.byKey.put(cid + ":" + key, item);
        vb.bySeq.put(seq, item);
        notifyAll();
        return item;
    }

    /** Writes a collection event (e.g. COLLECTION_DROPPED) into every vbucket. */
    public synchronized void systemEvent(String event, long manifestUid, long scopeId, int cid, String name) {
        for (VBucket vb : vbuckets) {
            long seq = ++vb.high;
            vb.bySeq.put(seq, new Item("system", cid, name, seq, 0, nextCas(), new byte[0], false, 0, event,
                    manifestUid, scopeId));
        }
        if ("COLLECTION_DROPPED".equals(event)) {
            for (VBucket vb : vbuckets) {
                vb.byKey.values().removeIf(item -> item.cid == cid);
            }
        }
        notifyAll();
    }

    /** Number of live documents of the collection. */
    public synchronized long itemCount(int cid) {
        long n = 0;
        for (VBucket vb : vbuckets) {
            for (Item item : vb.byKey.values()) {
                if (item.cid == cid && !item.deleted()) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Waits up to the timeout for any change. */
    public synchronized void awaitChange(long timeoutMillis) throws InterruptedException {
        if (timeoutMillis > 0) {
            wait(timeoutMillis);
        }
    }

    private long nextCas() {
        lastCas = Math.max(lastCas + 1, System.currentTimeMillis() * 1_000_000L);
        return lastCas;
    }
}
