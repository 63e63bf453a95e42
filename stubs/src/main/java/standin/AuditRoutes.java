// Stand-in for the cluster manager's audit settings, not the real ones.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code GET /settings/audit} answers the audit settings and {@code POST /settings/audit} changes
 * them (form: {@code auditdEnabled=true|false}, {@code disabled=<id>,<id>...},
 * {@code disabledUsers=<name>/<domain>,...}); each change raises the pool's audit uid, which tells
 * the program to read them again.
 */
public class AuditRoutes implements Routes {

    @Override
    public void register(Router router, Cluster cluster) {
        // Only these three settings and the uid are kept, where the real cluster manager also
        // reports the audit log path and rotation settings.
        Map<String, Object> audit = new LinkedHashMap<>(Map.of("auditdEnabled", false, "disabled", List.of(),
                "disabledUsers", List.of()));
        router.on("GET", "/settings/audit", ex -> {
            if (ex.require("cluster.admin.security!read") != null) {
                Map<String, Object> json;
                synchronized (audit) {
                    json = new LinkedHashMap<>(audit);
                }
                json.put("uid", cluster.auditUid());
                ex.sendJson(200, json);
            }
        });
        router.on("POST", "/settings/audit", ex -> {
            Map<String, String> form = ex.form();
            if (ex.require("cluster.admin.security!write") == null) {
                return;
            }
            synchronized (audit) {
                if (form.containsKey("auditdEnabled")) {
                    audit.put("auditdEnabled", Boolean.parseBoolean(form.get("auditdEnabled")));
                }
                if (form.containsKey("disabled")) {
                    List<Integer> ids = new ArrayList<>();
                    // Any number is kept as an id here, while the real one rejects ids that name
                    // no known audit event.
                    for (String id : form.get("disabled").split(",")) {
                        if (!id.isBlank()) {
                            ids.add(Integer.parseInt(id.trim()));
                        }
                    }
                    audit.put("disabled", ids);
                }
                if (form.containsKey("disabledUsers")) {
                    List<Map<String, String>> users = new ArrayList<>();
                    for (String user : form.get("disabledUsers").split(",")) {
                        String[] nameDomain = user.trim().split("/", 2);
                        if (nameDomain.length == 2) {
                            users.add(Map.of("name", nameDomain[0], "domain", nameDomain[1]));
                        }
                    }
                    audit.put("disabledUsers", users);
                }
            }
            cluster.auditChanged();
            ex.sendStatus(200);
        });
    }
}
