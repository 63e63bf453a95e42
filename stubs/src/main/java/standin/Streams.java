// Stand-in for the cluster manager, not the real one: its streaming answers.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * A streaming answer: the current state as one JSON value, then a new value after each change of
 * the cluster, until the client goes away. Values are separated by blank lines; a newline is sent
 * when nothing changed for a while, so that a closed client is noticed.
 */
public final class Streams {
    private static final long HEARTBEAT_MILLIS = 10_000;

    private Streams() {
    }

    /** The supplier returns null when the streamed object no longer exists; the stream then ends. */
    public static void stream(Exchange exchange, Cluster cluster, Supplier<Object> snapshot) throws IOException {
        OutputStream out = exchange.startStream("application/json");
        long seen = cluster.version();
        try {
            while (true) {
                Object value = snapshot.get();
                if (value == null) {
                    return;
                }
                out.write(Exchange.JSON.writeValueAsBytes(value));
                out.write("\n\n\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                long next = cluster.awaitChange(seen, HEARTBEAT_MILLIS);
                while (next == seen) {
                    out.write('\n');
                    out.flush();
                    next = cluster.awaitChange(seen, HEARTBEAT_MILLIS);
                }
                seen = next;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }
}
