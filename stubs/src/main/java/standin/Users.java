// Stand-in for the cluster manager's users and roles, not the real ones.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The users the stand-in knows, with their passwords and roles, and the permissions each role
 * grants. A permission reads {@code cluster.<object>[<target>]!<action>}; a role pattern may use
 * {@code *} for any text, and a target component {@code .} in a permission asks for "any".
 */
public class Users {

    /** The permissions each role grants; "{0}" is replaced by the role's target (e.g. a bucket). */
    private static final Map<String, List<String>> ROLES = new LinkedHashMap<>();

    static {
        ROLES.put("admin", List.of("*"));
        ROLES.put("ro_admin", List.of("*!read"));
        ROLES.put("analytics_admin", List.of("cluster.analytics!*", "cluster.bucket[*].analytics!*",
                "cluster.collection[*:*:*].analytics!*", "cluster.settings!read", "cluster.admin.diag!read"));
        ROLES.put("analytics_manager", List.of("cluster.analytics!select", "cluster.bucket[{0}].analytics!*",
                "cluster.collection[{0}:*:*].analytics!*"));
        ROLES.put("analytics_reader", List.of("cluster.analytics!select", "cluster.collection[*:*:*].analytics!select"));
        ROLES.put("analytics_select", List.of("cluster.analytics!select", "cluster.bucket[{0}].analytics!select",
                "cluster.collection[{0}].analytics!select"));
        ROLES.put("data_dcp_reader", List.of("cluster.bucket[{0}].data.dcpstream!read",
                "cluster.collection[{0}].data.dcpstream!read"));
        ROLES.put("backup_admin", List.of("cluster.analytics!backup", "cluster.bucket[*].analytics!backup"));
        ROLES.put("external_stats_reader", List.of("cluster.admin.internal.stats!read"));
    }

    private static final Pattern ROLE = Pattern.compile("([a-z_]+)(?:\\[([^\\]]*)\\])?");

    public static final class User {
        private final String name;
        private final String password;
        private final String domain;
        private final List<String> roles;

        User(String name, String password, String domain, List<String> roles) {
            this.name = name;
            this.password = password;
            this.domain = domain;
            this.roles = List.copyOf(roles);
        }

        public String name() {
            return name;
        }

        public String password() {
            return password;
        }

        /** "admin" for the administrator and the special user, "local" for the others. */
        public String domain() {
            return domain;
        }

        public List<String> roles() {
            return roles;
        }

        public boolean allows(String permission) {
            for (String role : roles) {
                Matcher m = ROLE.matcher(role.trim());
                if (!m.matches() || !ROLES.containsKey(m.group(1))) {
                    continue;
                }
                String target = m.group(2) == null ? "*" : m.group(2).replace('.', '*');
                for (String granted : ROLES.get(m.group(1))) {
                    if (permits(granted.replace("{0}", target), permission)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();

    public synchronized void put(String name, String password, String domain, List<String> roles) {
        users.put(name, new User(name, password, domain, roles));
    }

    public synchronized boolean remove(String name) {
        return users.remove(name) != null;
    }

    public synchronized User get(String name) {
        return users.get(name);
    }

    public synchronized Collection<User> all() {
        return new ArrayList<>(users.values());
    }

    /** The user of these credentials, or null when the name is unknown or the password wrong. */
    public synchronized User authenticate(String name, String password) {
        User user = users.get(name);
        return user != null && user.password.equals(password) ? user : null;
    }

    /**
     * Whether a granted pattern covers the permission: the text outside brackets is matched as a
     * glob, and each target component must be equal, "*" in the pattern, or "." in the permission.
     * A pattern target with fewer components covers everything below it (a bucket covers its
     * collections).
     */
    static boolean permits(String granted, String permission) {
        if (granted.equals("*")) {
            return true;
        }
        String[] g = granted.split("[\\[\\]]", -1);
        String[] p = permission.split("[\\[\\]]", -1);
        if (g.length != p.length) {
            return glob(granted, permission);
        }
        for (int i = 0; i < g.length; i++) {
            if (i % 2 == 0) {
                if (!glob(g[i], p[i])) {
                    return false;
                }
            } else if (!targetCovers(g[i].split(":"), p[i].split(":"))) {
                return false;
            }
        }
        return true;
    }

    private static boolean targetCovers(String[] granted, String[] asked) {
        if (granted.length > asked.length) {
            return false;
        }
        for (int i = 0; i < granted.length; i++) {
            if (!granted[i].equals("*") && !asked[i].equals(".") && !granted[i].equals(asked[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean glob(String pattern, String text) {
        return text.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
    }
}
