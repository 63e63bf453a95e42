// Stand-in for the launcher process beside the cluster manager, not the real one.
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher's paths: {@code GET /security/tls} (the TLS settings the stand-in was given),
 * {@code POST /coordinator/start|stop}, {@code GET /getMemcachedServiceAuth/<host:port>} and
 * {@code /getHTTPServiceAuth/<host:port>} (the credentials of the program's special user),
 * {@code PUT /security/audit} and {@code PUT /updateConfig/...}, which are kept (and read back with
 * GET).
 */
public class LauncherRoutes implements Routes {
    /** TLS settings answered by /security/tls; set from the stand-in's configuration. */
    public static final Map<String, Object> TLS = new LinkedHashMap<>(Map.of("minTlsVersion", 1.2,
            "supportedCiphers", List.of(), "clientCertAuthType", "disable", "preferServerCipherSuites", true,
            "useMutualTls", false));

    @Override
    public void register(Router router, Cluster cluster) {
        router.on("GET", "/security/tls", ex -> {
            if (ex.require("cluster.admin.security!read") != null) {
                ex.sendJson(200, TLS);
            }
        });
        router.on("POST", "/coordinator/*", ex -> {
            String what = ex.rest("/coordinator");
            if (ex.require("cluster.admin.setup!write") == null) {
                return;
            }
            if (what.equals("start") || what.equals("stop")) {
                cluster.record("coordinator", what);
                ex.sendStatus(200);
            } else {
                ex.sendStatus(404);
            }
        });
        Router.Handler serviceAuth = ex -> {
            if (ex.require("cluster.admin.security!read") == null) {
                return;
            }
            Users.User special = cluster.users().get(cluster.specialUser());
            if (special == null) {
                ex.sendJson(200, Map.of("error", "no service credentials"));
            } else {
                ex.sendJson(200, Map.of("username", special.name(), "password", special.password()));
            }
        };
        router.on("GET", "/getMemcachedServiceAuth/*", serviceAuth);
        router.on("GET", "/getHTTPServiceAuth/*", serviceAuth);
        router.on("PUT", "/security/audit", ex -> {
            Map<String, String> form = ex.form();
            if (ex.require("cluster.admin.security!write") != null) {
                cluster.record("audit", form);
                ex.sendStatus(200);
            }
        });
        router.on("PUT", "/updateConfig/*", ex -> {
            String body = ex.bodyText();
            if (ex.require("cluster.admin.setup!write") != null) {
                cluster.record("config", Map.of("path", ex.path(), "body", body));
                ex.sendStatus(200);
            }
        });
        for (String kind : List.of("audit", "config", "coordinator")) {
            String path = kind.equals("audit") ? "/security/audit" : kind.equals("config") ? "/updateConfig"
                    : "/coordinator";
            router.on("GET", path, ex -> {
                if (ex.require("cluster.admin.security!read") != null) {
                    ex.sendJson(200, cluster.received.getOrDefault(kind, List.of()));
                }
            });
        }
    }
}
