// Stand-in for the cluster manager's buckets, not the real ones: buckets, scopes and collections, with
// their documents (KvData).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The buckets of the stand-in cluster with their scopes and collections. Each change raises the
 * bucket's manifest uid (for scope and collection changes) and tells the cluster, so that the
 * streams send the new state.
 */
public class Buckets {

    public static final class Scope {
        public final String name;
        public final long uid;
        /** collection name to collection uid */
        public final Map<String, Long> collections = new LinkedHashMap<>();

        Scope(String name, long uid) {
            this.name = name;
            this.uid = uid;
        }
    }

    public static final class Bucket {
        public final String name;
        public final String uuid;
        public final Map<String, Scope> scopes = new LinkedHashMap<>();
        public long manifestUid;
        /** the highest uid given to a scope or collection so far */
        long lastUid = 7;
        /** the documents, over vbuckets with their seqnos */
        public final KvData data;

        Bucket(String name, String uuid) {
            this.name = name;
            this.uuid = uuid != null ? uuid : UUID.randomUUID().toString().replace("-", "");
            this.data = new KvData(KvData.DEFAULT_NUM_VBUCKETS, this.uuid);
            Scope defaultScope = new Scope("_default", 0);
            defaultScope.collections.put("_default", 0L);
            scopes.put(defaultScope.name, defaultScope);
        }

        /** The uid of the collection, or null when the bucket has no such collection. */
        public synchronized Long collectionId(String scope, String collection) {
            Scope s = scopes.get(scope);
            return s == null ? null : s.collections.get(collection);
        }

        public synchronized boolean hasCollection(long cid) {
            return scopes.values().stream().anyMatch(s -> s.collections.containsValue(cid));
        }
    }

    private final Map<String, Bucket> buckets = new LinkedHashMap<>();
    private final Runnable onChange;

    public Buckets(Runnable onChange) {
        this.onChange = onChange;
    }

    public synchronized List<Bucket> list() {
        return new ArrayList<>(buckets.values());
    }

    public synchronized Bucket get(String name) {
        return buckets.get(name);
    }

    /** Returns false when a bucket of that name exists. */
    public boolean create(String name) {
        return create(name, null);
    }

    /**
     * A bucket created again with the same uuid (e.g. from the stand-in's config after a restart) gets
     * the same vbucket uuids.
     */
    public boolean create(String name, String uuid) {
        synchronized (this) {
            if (buckets.containsKey(name)) {
                return false;
            }
            buckets.put(name, new Bucket(name, uuid));
        }
        onChange.run();
        return true;
    }

    public boolean drop(String name) {
        synchronized (this) {
            if (buckets.remove(name) == null) {
                return false;
            }
        }
        onChange.run();
        return true;
    }

    /** Returns false when the bucket is missing or the scope exists. */
    public boolean createScope(String bucketName, String scopeName) {
        synchronized (this) {
            Bucket bucket = buckets.get(bucketName);
            if (bucket == null || bucket.scopes.containsKey(scopeName)) {
                return false;
            }
            Scope scope = new Scope(scopeName, ++bucket.lastUid);
            bucket.scopes.put(scopeName, scope);
            bucket.manifestUid++;
            bucket.data.systemEvent("SCOPE_CREATED", bucket.manifestUid, scope.uid, -1, scopeName);
        }
        onChange.run();
        return true;
    }

    public boolean dropScope(String bucketName, String scopeName) {
        synchronized (this) {
            Bucket bucket = buckets.get(bucketName);
            Scope scope = bucket == null ? null : bucket.scopes.remove(scopeName);
            if (scope == null) {
                return false;
            }
            bucket.manifestUid++;
            scope.collections.forEach((name, uid) -> bucket.data.systemEvent("COLLECTION_DROPPED",
                    bucket.manifestUid, scope.uid, uid.intValue(), name));
            bucket.data.systemEvent("SCOPE_DROPPED", bucket.manifestUid, scope.uid, -1, scopeName);
        }
        onChange.run();
        return true;
    }

    /** Returns false when the bucket or scope is missing or the collection exists. */
    public boolean createCollection(String bucketName, String scopeName, String collectionName) {
        synchronized (this) {
            Bucket bucket = buckets.get(bucketName);
            Scope scope = bucket == null ? null : bucket.scopes.get(scopeName);
            if (scope == null || scope.collections.containsKey(collectionName)) {
                return false;
            }
            scope.collections.put(collectionName, ++bucket.lastUid);
            bucket.manifestUid++;
            bucket.data.systemEvent("COLLECTION_CREATED", bucket.manifestUid, scope.uid, (int) bucket.lastUid,
                    collectionName);
        }
        onChange.run();
        return true;
    }

    public boolean dropCollection(String bucketName, String scopeName, String collectionName) {
        synchronized (this) {
            Bucket bucket = buckets.get(bucketName);
            Scope scope = bucket == null ? null : bucket.scopes.get(scopeName);
            Long cid = scope == null ? null : scope.collections.remove(collectionName);
            if (cid == null) {
                return false;
            }
            bucket.manifestUid++;
            bucket.data.systemEvent("COLLECTION_DROPPED", bucket.manifestUid, scope.uid, cid.intValue(),
                    collectionName);
        }
        onChange.run();
        return true;
    }
}
