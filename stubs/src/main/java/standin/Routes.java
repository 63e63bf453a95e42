// Stand-in for the cluster manager and its launcher, not the real ones: one group of routes.
package standin;

/**
 * A group of routes of the stand-in. Each group registers its paths with the router; the groups
 * are listed in {@link StandIn#ROUTES}.
 */
public interface Routes {
    void register(Router router, Cluster cluster);
}
