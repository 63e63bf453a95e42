// Stand-in for the key-value data service, not the real one: documents that a user puts and deletes,
// and the change stream that the program's DCP client stand-in (com.couchbase.client.dcp.Client)
// reads over HTTP.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Below {@code /pools/default/buckets/<b>} ({@link BucketRoutes} hands these on):
 * <ul>
 * <li>{@code PUT|GET|DELETE [/scopes/<s>/collections/<c>]/docs/<id>}: a document (the body of a PUT is
 * the document; a body that is not JSON is stored as binary);</li>
 * <li>{@code GET /_dcp/failoverLogs?vbs=0,1,…}, {@code GET /_dcp/seqnos?vbs=…&cids=…} (high seqnos,
 * and per collection its item count and high seqno per vbucket), and {@code POST /_dcp/stream}: for
 * each requested vbucket, a rollback decision when opening, then the changes after the given seqno
 * for the requested collections up to the high seqno or the stream's end, in seqno order. The answer
 * is held up to {@code wait} ms while there is nothing new.</li>
 * </ul>
 */
public final class KvRoutes {
    private KvRoutes() {
    }

    /** True for the paths this class answers (parts: the path below /pools/default/buckets). */
    static boolean handles(String[] parts) {
        return parts.length >= 2 && (parts[1].equals("_dcp") || parts[1].equals("docs")
                || parts.length >= 6 && parts[5].equals("docs"));
    }

    static void handle(Exchange ex, Cluster cluster, String[] parts) throws IOException {
        Buckets.Bucket bucket = cluster.buckets().get(parts[0]);
        if (parts[1].equals("_dcp")) {
            if (ex.require("cluster.bucket[" + parts[0] + "].data.dcp!read") == null) {
                return;
            }
            if (bucket == null) {
                ex.send(404, "text/plain", "Requested resource not found.");
            } else if (parts.length == 3 && parts[2].equals("failoverLogs")) {
                ex.sendJson(200, failoverLogs(bucket, ex.query().get("vbs")));
            } else if (parts.length == 3 && parts[2].equals("seqnos")) {
                ex.sendJson(200, seqnos(bucket, ex.query().get("vbs"), ex.query().get("cids")));
            } else if (parts.length == 3 && parts[2].equals("stream") && ex.method().equals("POST")) {
                ex.sendJson(200, stream(bucket, Exchange.JSON.readTree(ex.body())));
            } else {
                ex.send(404, "text/plain", "not found");
            }
            return;
        }
        String scope = parts[1].equals("docs") ? "_default" : parts[2];
        String collection = parts[1].equals("docs") ? "_default" : parts[4];
        String id = String.join("/", java.util.Arrays.copyOfRange(parts, parts[1].equals("docs") ? 2 : 6,
                parts.length));
        boolean read = ex.method().equals("GET");
        // A DELETE is checked here against the upsert permission, whereas the real cluster
        // manager's roles have a separate delete permission on documents.
        if (ex.require("cluster.collection[" + parts[0] + ":" + scope + ":" + collection + "].data.docs!"
                + (read ? "read" : "upsert")) == null) {
            return;
        }
        Long cid = bucket == null ? null : bucket.collectionId(scope, collection);
        if (cid == null || id.isEmpty()) {
            ex.send(404, "text/plain", "Requested resource not found.");
            return;
        }
        switch (ex.method()) {
            case "GET": {
                KvData.Item item = bucket.data.get(cid.intValue(), id);
                if (item == null) {
                    ex.send(404, "text/plain", "not found");
                } else {
                    ex.send(200, item.json ? "application/json" : "application/octet-stream",
                            new String(item.value, StandardCharsets.UTF_8));
                }
                break;
            }
            case "PUT":
            case "POST": {
                byte[] body = ex.body();
                // The flags are always stored as 0 here, whereas a real data node keeps the flags
                // that the client sets on the document.
                KvData.Item item = bucket.data.upsert(cid.intValue(), id, body, isJson(body), 0);
                ex.sendJson(200, Map.of("seqno", item.seq, "vbucket", bucket.data.vbucketOf(id), "cas", item.cas));
                break;
            }
            case "DELETE": {
                KvData.Item item = bucket.data.delete(cid.intValue(), id);
                if (item == null) {
                    ex.send(404, "text/plain", "not found");
                } else {
                    ex.sendJson(200, Map.of("seqno", item.seq, "vbucket", bucket.data.vbucketOf(id)));
                }
                break;
            }
            default:
                ex.send(405, "text/plain", "method not allowed");
        }
    }

    static boolean isJson(byte[] body) {
        try {
            Exchange.JSON.readTree(body);
            return body.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /** Loads the documents of a bucket from the stand-in's config: {"scope.collection": {id: doc}}. */
    static void load(Buckets.Bucket bucket, JsonNode docs) {
        docs.fields().forEachRemaining(coll -> {
            String[] sc = coll.getKey().split("\\.", 2);
            Long cid = sc.length == 2 ? bucket.collectionId(sc[0], sc[1]) : bucket.collectionId("_default", sc[0]);
            if (cid == null) {
                throw new IllegalArgumentException("no collection " + coll.getKey() + " in bucket " + bucket.name);
            }
            coll.getValue().fields().forEachRemaining(doc -> {
                byte[] value = doc.getValue().isTextual() ? doc.getValue().asText().getBytes(StandardCharsets.UTF_8)
                        : doc.getValue().toString().getBytes(StandardCharsets.UTF_8);
                bucket.data.upsert(cid.intValue(), doc.getKey(), value, isJson(value), 0);
            });
        });
    }

    private static List<Integer> vbs(KvData data, String list) {
        List<Integer> vbs = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return vbs;
        }
        for (String vb : list.split(",")) {
            int n = Integer.parseInt(vb);
            if (n < 0 || n >= data.numVBuckets()) {
                throw new IllegalArgumentException("no vbucket " + n);
            }
            vbs.add(n);
        }
        return vbs;
    }

    private static Map<String, Object> failoverLogs(Buckets.Bucket bucket, String vbList) {
        List<Object> result = new ArrayList<>();
        synchronized (bucket.data) {
            for (int vb : vbs(bucket.data, vbList)) {
                result.add(Map.of("vb", vb, "failoverLog", failoverLog(bucket.data.vbucket(vb))));
            }
        }
        return Map.of("vbuckets", result);
    }

    private static List<Object> failoverLog(KvData.VBucket vb) {
        List<Object> log = new ArrayList<>();
        for (long[] entry : vb.failoverLog) {
            log.add(Map.of("uuid", Long.toUnsignedString(entry[0]), "seqno", Long.toUnsignedString(entry[1])));
        }
        return log;
    }

    private static Map<String, Object> seqnos(Buckets.Bucket bucket, String vbList, String cidList) {
        KvData data = bucket.data;
        List<Object> vbuckets = new ArrayList<>();
        Map<String, Object> collections = new LinkedHashMap<>();
        synchronized (data) {
            for (int vb : vbs(data, vbList)) {
                vbuckets.add(Map.of("vb", vb, "high", data.vbucket(vb).high));
            }
            if (cidList != null && !cidList.isEmpty()) {
                for (String hex : cidList.split(",")) {
                    int cid = Integer.parseUnsignedInt(hex, 16);
                    long[] highs = new long[data.numVBuckets()];
                    for (int vb = 0; vb < highs.length; vb++) {
                        highs[vb] = data.vbucket(vb).high(cid);
                    }
                    collections.put(hex, Map.of("items", data.itemCount(cid), "high", highs, "exists",
                            bucket.hasCollection(cid)));
                }
            }
        }
        return Map.of("vbuckets", vbuckets, "collections", collections);
    }

    private static Map<String, Object> stream(Buckets.Bucket bucket, JsonNode request) throws IOException {
        KvData data = bucket.data;
        Set<Integer> cids = new HashSet<>();
        request.path("cids").forEach(c -> cids.add(Integer.parseUnsignedInt(c.asText(), 16)));
        long deadline = System.currentTimeMillis() + Math.min(request.path("wait").asLong(0), 10_000);
        try {
            synchronized (data) {
                while (true) {
                    List<Object> results = new ArrayList<>();
                    boolean news = false;
                    for (JsonNode s : request.path("streams")) {
                        Map<String, Object> result = streamVbucket(bucket, data, s, cids);
                        news |= !result.get("status").equals("ok") || s.path("open").asBoolean()
                                || !((List<?>) result.get("items")).isEmpty()
                                || Long.compareUnsigned(Long.parseUnsignedLong((String) result.get("snapEnd")),
                                        Long.parseUnsignedLong(s.path("start").asText("0"))) > 0;
                        results.add(result);
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (news || left <= 0) {
                        return Map.of("results", results);
                    }
                    data.awaitChange(left);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static Map<String, Object> streamVbucket(Buckets.Bucket bucket, KvData data, JsonNode s,
            Set<Integer> cids) {
        int vbid = s.path("vb").asInt();
        KvData.VBucket vb = data.vbucket(vbid);
        long start = Long.parseUnsignedLong(s.path("start").asText("0"));
        long end = Long.parseUnsignedLong(s.path("end").asText("18446744073709551615"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("vb", vbid);
        if (s.path("open").asBoolean()) {
            for (int cid : cids) {
                if (!bucket.hasCollection(cid)) {
                    result.put("status", "unknown_collection");
                    return result;
                }
            }
            long rollback = vb.rollbackPoint(Long.parseUnsignedLong(s.path("uuid").asText("0")), start);
            if (rollback != -1) {
                result.put("status", "rollback");
                result.put("rollback", Long.toUnsignedString(rollback));
                return result;
            }
            result.put("failoverLog", failoverLog(vb));
        }
        long limit = Long.compareUnsigned(vb.high, end) < 0 ? vb.high : end;
        List<Object> items = new ArrayList<>();
        if (Long.compareUnsigned(limit, start) > 0) {
            for (KvData.Item item : vb.bySeq.subMap(start, false, limit, true).values()) {
                if (cids.isEmpty() || cids.contains(item.cid)) {
                    items.add(item(item));
                }
            }
        } else {
            limit = start;
        }
        boolean emptyFilter = !cids.isEmpty() && items.isEmpty() && cids.stream().noneMatch(bucket::hasCollection);
        result.put("status", emptyFilter && !s.path("open").asBoolean() ? "filter_empty" : "ok");
        result.put("snapEnd", Long.toUnsignedString(limit));
        // The purge seqno is fixed at 0 here, since tombstones stay in bySeq and are never purged,
        // whereas a real data node reports the vbucket's actual purge seqno.
        result.put("purge", "0");
        result.put("items", items);
        return result;
    }

    private static Map<String, Object> item(KvData.Item item) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", item.type);
        json.put("seq", Long.toUnsignedString(item.seq));
        json.put("cid", Integer.toHexString(item.cid));
        json.put("key", item.key);
        json.put("cas", item.cas);
        json.put("rev", item.rev);
        if (item.event != null) {
            json.put("event", item.event);
            json.put("manifest", Long.toHexString(item.manifestUid));
            json.put("scope", Long.toHexString(item.scopeId));
            json.put("name", item.key);
        } else if (!item.deleted()) {
            json.put("value", Base64.getEncoder().encodeToString(item.value));
            json.put("json", item.json);
            json.put("flags", item.flags);
        }
        return json;
    }
}
