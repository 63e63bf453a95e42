// Stand-in for the cluster manager's authentication, not the real one.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the credentials and permissions of the users the stand-in holds: {@code POST /_cbauth}
 * and {@code POST /pools/default/checkPermissions} judge the request's own Basic credentials,
 * {@code GET /_cbauth/checkPermission} a named user; {@code /settings/rbac/users/local/<name>}
 * reads, creates ({@code PUT} with {@code password} and comma-separated {@code roles}) and drops
 * users.
 */
public class AuthRoutes implements Routes {
    private static final String RBAC_USERS = "/settings/rbac/users";

    @Override
    public void register(Router router, Cluster cluster) {
        router.on("POST", "/_cbauth", ex -> {
            Users.User user = ex.user();
            if (user == null) {
                ex.send(401, "text/plain", "unauthorized");
            } else {
                ex.sendJson(200, Map.of("user", user.name(), "domain", user.domain(), "extras", ""));
            }
        });
        router.on("POST", "/pools/default/checkPermissions", ex -> {
            Users.User user = ex.user();
            if (user == null) {
                ex.send(401, "text/plain", "unauthorized");
                return;
            }
            Map<String, Boolean> result = new LinkedHashMap<>();
            for (String permission : ex.bodyText().split(",")) {
                if (!permission.isBlank()) {
                    result.put(permission.trim(), user.allows(permission.trim()));
                }
            }
            ex.sendJson(200, result);
        });
        router.on("GET", "/_cbauth/checkPermission", ex -> {
            if (ex.require("cluster.admin.security!read") == null) {
                return;
            }
            Map<String, String> query = ex.query();
            Users.User user = cluster.users().get(query.getOrDefault("user", ""));
            String permission = query.getOrDefault("permission", "");
            ex.sendStatus(user != null && user.allows(permission) ? 200 : 401);
        });
        router.on("GET", RBAC_USERS, ex -> {
            if (ex.require("cluster.admin.security!read") != null) {
                List<Object> users = new ArrayList<>();
                cluster.users().all().forEach(user -> users.add(describe(user)));
                ex.sendJson(200, users);
            }
        });
        router.on("*", RBAC_USERS + "/*", ex -> {
            String[] parts = ex.rest(RBAC_USERS).split("/");
            boolean read = ex.method().equals("GET");
            if (ex.require(read ? "cluster.admin.security!read" : "cluster.admin.security!write") == null) {
                return;
            }
            if (parts.length != 2 || !parts[0].equals("local")) {
                ex.send(404, "text/plain", "Unknown user.");
                return;
            }
            Users.User user = cluster.users().get(parts[1]);
            switch (ex.method()) {
                case "GET":
                    if (user == null) {
                        ex.send(404, "text/plain", "Unknown user.");
                    } else {
                        ex.sendJson(200, describe(user));
                    }
                    break;
                case "PUT":
                    Map<String, String> form = ex.form();
                    String password = form.getOrDefault("password", user == null ? null : user.password());
                    if (password == null) {
                        ex.sendJson(400, Map.of("errors", Map.of("password", "The password must be given")));
                        return;
                    }
                    // Role names go in unchecked, and a missing roles field leaves a single empty
                    // name; the real cluster manager rejects roles it does not know.
                    List<String> roles = Arrays.asList(form.getOrDefault("roles", "").split(","));
                    cluster.users().put(parts[1], password, "local", roles);
                    cluster.changed();
                    ex.sendStatus(200);
                    break;
                case "DELETE":
                    ex.sendStatus(cluster.users().remove(parts[1]) ? 200 : 404);
                    cluster.changed();
                    break;
                default:
                    ex.sendStatus(405);
            }
        });
    }

    private static Map<String, Object> describe(Users.User user) {
        List<Object> roles = new ArrayList<>();
        for (String role : user.roles()) {
            int bracket = role.indexOf('[');
            Map<String, String> json = new LinkedHashMap<>();
            json.put("role", bracket < 0 ? role : role.substring(0, bracket));
            if (bracket >= 0) {
                json.put("bucket_name", role.substring(bracket + 1, role.length() - 1));
            }
            roles.add(json);
        }
        return Map.of("id", user.name(), "domain", user.domain(), "roles", roles);
    }
}
