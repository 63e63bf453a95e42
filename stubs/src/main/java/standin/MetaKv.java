// Stand-in for the cluster manager's metakv store, not the real one.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keys and values with a revision each. Every change is also appended to a log, which the
 * continuous feed replays from a given position.
 */
public class MetaKv {

    public static final class Entry {
        public final String path;
        public final byte[] value;
        public final boolean sensitive;
        public final long rev;

        Entry(String path, byte[] value, boolean sensitive, long rev) {
            this.path = path;
            this.value = value;
            this.sensitive = sensitive;
            this.rev = rev;
        }

        public byte[] revBytes() {
            return Long.toString(rev).getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Why a change was refused. */
    public enum Result {
        OK,
        NOT_FOUND,
        CONFLICT
    }

    private final Map<String, Entry> entries = new TreeMap<>();
    /** Every change in order; a deletion is an entry with a null value. */
    private final List<Entry> changes = new ArrayList<>();
    private long nextRev = 1;

    public synchronized Entry get(String path) {
        return entries.get(path);
    }

    /** The entries below a directory path (ending in "/"), at any depth. */
    public synchronized List<Entry> children(String dir) {
        List<Entry> result = new ArrayList<>();
        entries.forEach((path, entry) -> {
            if (path.startsWith(dir)) {
                result.add(entry);
            }
        });
        return result;
    }

    /**
     * Stores a value. With create, the key must not exist yet; with a revision, the stored one
     * must match.
     */
    public synchronized Result set(String path, byte[] value, boolean sensitive, boolean create, String rev) {
        Entry old = entries.get(path);
        if ((create && old != null) || (rev != null && (old == null || !Long.toString(old.rev).equals(rev)))) {
            return Result.CONFLICT;
        }
        record(new Entry(path, value, sensitive, nextRev++));
        return Result.OK;
    }

    public synchronized Result delete(String path, String rev) {
        Entry old = entries.get(path);
        if (old == null) {
            return Result.NOT_FOUND;
        }
        if (rev != null && !Long.toString(old.rev).equals(rev)) {
            return Result.CONFLICT;
        }
        record(new Entry(path, null, old.sensitive, nextRev++));
        return Result.OK;
    }

    private void record(Entry entry) {
        if (entry.value == null) {
            entries.remove(entry.path);
        } else {
            entries.put(entry.path, entry);
        }
        changes.add(entry);
        notifyAll();
    }

    /** The number of changes so far: the position a feed starts from after the current entries. */
    public synchronized int position() {
        return changes.size();
    }

    /**
     * Adds to out the changes below a directory from the given position on, waiting up to the
     * timeout for one when there are none yet, and returns the position after them.
     */
    public synchronized int changesSince(int position, String dir, long timeoutMillis, List<Entry> out)
            throws InterruptedException {
        if (changes.size() <= position) {
            wait(timeoutMillis);
        }
        for (Entry entry : changes.subList(Math.min(position, changes.size()), changes.size())) {
            if (entry.path.startsWith(dir)) {
                out.add(entry);
            }
        }
        return changes.size();
    }
}
