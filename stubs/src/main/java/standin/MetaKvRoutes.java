// Stand-in for the cluster manager's metakv endpoint, not the real one.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code /_metakv/<path>}: GET of a key answers {@code {"value","rev","sensitive"}} (bytes in
 * base64) or 404; GET of a directory (ending in "/") answers its entries one JSON value after the
 * other, and with {@code feed=continuous} then keeps sending each change (a deletion has a null
 * value); PUT stores the form's {@code value} ({@code create=1}: only if new; {@code rev}: only if
 * it matches, else 409); DELETE removes (404 if missing, 409 on a revision mismatch).
 */
public class MetaKvRoutes implements Routes {
    private static final String METAKV = "/_metakv";
    private static final String PERMISSION = "cluster.admin.metakv!write";

    @Override
    public void register(Router router, Cluster cluster) {
        router.on("*", METAKV + "/*", ex -> {
            if (ex.require(PERMISSION) == null) {
                return;
            }
            String path = ex.path().substring(METAKV.length());
            MetaKv metaKv = cluster.metaKv();
            switch (ex.method()) {
                case "GET":
                    if (path.endsWith("/")) {
                        listOrFeed(ex, metaKv, path);
                    } else {
                        MetaKv.Entry entry = metaKv.get(path);
                        if (entry == null) {
                            ex.sendStatus(404);
                        } else {
                            ex.sendJson(200, json(entry, false));
                        }
                    }
                    break;
                case "PUT":
                    Map<String, String> form = ex.form();
                    String value = form.get("value");
                    if (value == null) {
                        ex.send(400, "text/plain", "value is required");
                        return;
                    }
                    answer(ex, metaKv.set(path, value.getBytes(StandardCharsets.UTF_8),
                            Boolean.parseBoolean(form.get("sensitive")), "1".equals(form.get("create")),
                            form.get("rev")));
                    break;
                case "DELETE":
                    answer(ex, metaKv.delete(path, ex.query().get("rev")));
                    break;
                default:
                    ex.sendStatus(405);
            }
        });
    }

    private static void listOrFeed(Exchange ex, MetaKv metaKv, String dir) throws IOException {
        boolean continuous = "continuous".equals(ex.query().get("feed"));
        int position = metaKv.position();
        List<MetaKv.Entry> entries = metaKv.children(dir);
        OutputStream out = ex.startStream("application/json");
        try {
            write(out, entries);
            while (continuous) {
                List<MetaKv.Entry> changes = new ArrayList<>();
                position = metaKv.changesSince(position, dir, 10_000, changes);
                if (changes.isEmpty()) {
                    out.write('\n');
                    out.flush();
                }
                write(out, changes);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }

    private static void write(OutputStream out, List<MetaKv.Entry> entries) throws IOException {
        for (MetaKv.Entry entry : entries) {
            out.write(Exchange.JSON.writeValueAsBytes(json(entry, true)));
            out.write('\n');
        }
        out.flush();
    }

    private static void answer(Exchange ex, MetaKv.Result result) throws IOException {
        switch (result) {
            case OK:
                ex.sendStatus(200);
                break;
            case NOT_FOUND:
                ex.sendStatus(404);
                break;
            default:
                ex.sendStatus(409);
        }
    }

    private static Map<String, Object> json(MetaKv.Entry entry, boolean withPath) {
        Map<String, Object> json = new HashMap<>();
        if (withPath) {
            json.put("path", entry.path);
        }
        json.put("value", entry.value);
        json.put("rev", entry.revBytes());
        json.put("sensitive", entry.sensitive);
        return json;
    }
}
