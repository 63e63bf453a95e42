// Stand-in for the change-stream client's collections manifest, not the real library: parses the
// manifest that the cluster manager serves at /pools/default/buckets/<bucket>/scopes (uids in hex).
package com.couchbase.client.dcp.message;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.couchbase.client.dcp.util.CollectionsUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class CollectionsManifest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The manifest of a bucket that only has the default scope and collection. */
    public static final CollectionsManifest DEFAULT;
    /** A manifest with no scope at all. */
    public static final CollectionsManifest EMPTY_MANIFEST = new CollectionsManifest(0, Collections.emptyMap());

    static {
        ScopeInfo scope = new ScopeInfo(0, "_default", new LinkedHashMap<>());
        scope.collections.put("_default", new CollectionInfo(scope, 0, "_default"));
        DEFAULT = new CollectionsManifest(0, Collections.singletonMap("_default", scope));
    }

    private final long uid;
    private final Map<String, ScopeInfo> scopes;

    private CollectionsManifest(long uid, Map<String, ScopeInfo> scopes) {
        this.uid = uid;
        this.scopes = scopes;
    }

    public static CollectionsManifest fromJson(byte[] json) {
        try {
            JsonNode root = MAPPER.readTree(json);
            Map<String, ScopeInfo> scopes = new LinkedHashMap<>();
            for (JsonNode s : root.path("scopes")) {
                ScopeInfo scope = new ScopeInfo(CollectionsUtil.decodeCid(s.path("uid").asText()),
                        s.path("name").asText(), new LinkedHashMap<>());
                for (JsonNode c : s.path("collections")) {
                    String name = c.path("name").asText();
                    scope.collections.put(name,
                            new CollectionInfo(scope, CollectionsUtil.decodeCid(c.path("uid").asText()), name));
                }
                scopes.put(scope.name(), scope);
            }
            return new CollectionsManifest(CollectionsUtil.decodeManifestUid(root.path("uid").asText("0")), scopes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long getUid() {
        return uid;
    }

    public ScopeInfo getScope(String name) {
        return scopes.get(name);
    }

    public CollectionInfo getCollection(ScopeInfo scope, String name) {
        return scope == null ? null : scope.collections.get(name);
    }

    public CollectionInfo getCollection(String scope, String name) {
        return getCollection(getScope(scope), name);
    }

    public CollectionInfo getCollection(int id) {
        for (ScopeInfo scope : scopes.values()) {
            for (CollectionInfo c : scope.collections.values()) {
                if (c.id() == id) {
                    return c;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "CollectionsManifest{uid=" + CollectionsUtil.displayManifestUid(uid) + ", scopes=" + scopes.keySet()
                + "}";
    }

    public static class ScopeInfo {
        private final int id;
        private final String name;
        private final Map<String, CollectionInfo> collections;

        ScopeInfo(int id, String name, Map<String, CollectionInfo> collections) {
            this.id = id;
            this.name = name;
            this.collections = collections;
        }

        public int id() {
            return id;
        }

        public String name() {
            return name;
        }
    }

    public static class CollectionInfo {
        private final ScopeInfo scope;
        private final int id;
        private final String name;

        CollectionInfo(ScopeInfo scope, int id, String name) {
            this.scope = scope;
            this.id = id;
            this.name = name;
        }

        public ScopeInfo scope() {
            return scope;
        }

        public int id() {
            return id;
        }

        public String name() {
            return name;
        }
    }
}
