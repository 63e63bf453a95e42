// Stand-in for the cluster manager's log and event endpoints, not the real ones.
package standin;

import java.util.List;
import java.util.Map;

/**
 * {@code POST /_log} (form: message, logLevel, component) and {@code POST /_event} (a JSON body)
 * are kept and read back with GET ({@code /settings/audit} is in {@link AuditRoutes}).
 */
public class LogRoutes implements Routes {

    @Override
    public void register(Router router, Cluster cluster) {
        router.on("POST", "/_log", ex -> {
            Map<String, String> form = ex.form();
            if (ex.require("cluster.logs!write") != null) {
                cluster.record("log", form);
                ex.sendStatus(200);
            }
        });
        router.on("POST", "/_event", ex -> {
            String body = ex.bodyText();
            if (ex.require("cluster.logs!write") != null) {
                cluster.record("event", body);
                ex.sendStatus(200);
            }
        });
        router.on("GET", "/_log", ex -> {
            if (ex.require("cluster.logs!read") != null) {
                ex.sendJson(200, cluster.received.getOrDefault("log", List.of()));
            }
        });
        router.on("GET", "/_event", ex -> {
            if (ex.require("cluster.logs!read") != null) {
                ex.sendJson(200, cluster.received.getOrDefault("event", List.of()));
            }
        });
    }
}
