// Stand-in for the cluster manager and its launcher, not the real ones: the state it keeps.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything one stand-in instance holds: its address, users, metakv, buckets, what the program
 * sent it (log lines, events, audit records, configs), and a change counter that the streams wait
 * on.
 */
public class Cluster {
    public final String host = "127.0.0.1";
    public final String uuid = UUID.randomUUID().toString().replace("-", "");
    public final String nodeUuid = UUID.randomUUID().toString().replace("-", "");
    /** The ports the program listens on (e.g. "cbas" = its HTTP port), for the node services. */
    public final Map<String, Integer> servicePorts = new ConcurrentHashMap<>();
    /** Things the program sent: "log", "event", "audit", "config", "coordinator". */
    public final Map<String, List<Object>> received = new ConcurrentHashMap<>();

    private final Users users = new Users();
    private final MetaKv metaKv = new MetaKv();
    private final Buckets buckets = new Buckets(this::changed);
    private int port;
    private String specialUser;
    private long version = 1;
    private int auditUid = 1;

    public Users users() {
        return users;
    }

    public MetaKv metaKv() {
        return metaKv;
    }

    public Buckets buckets() {
        return buckets;
    }

    public int port() {
        return port;
    }

    void setPort(int port) {
        this.port = port;
    }

    /** The user named by the program's CBAUTH_REVRPC_URL. */
    public String specialUser() {
        return specialUser;
    }

    void setSpecialUser(String name) {
        this.specialUser = name;
    }

    public synchronized int auditUid() {
        return auditUid;
    }

    /** Raises the audit uid, so that the program reads the audit settings again. */
    public synchronized void auditChanged() {
        auditUid++;
        changed();
    }

    public void record(String kind, Object what) {
        received.computeIfAbsent(kind, k -> java.util.Collections.synchronizedList(new ArrayList<>())).add(what);
    }

    /** The version of the cluster state; it rises with each change. */
    public synchronized long version() {
        return version;
    }

    public synchronized void changed() {
        version++;
        notifyAll();
    }

    /** Waits up to the timeout for the version to rise above the given one; returns the version. */
    public synchronized long awaitChange(long seen, long timeoutMillis) throws InterruptedException {
        if (version <= seen) {
            wait(timeoutMillis);
        }
        return version;
    }
}
