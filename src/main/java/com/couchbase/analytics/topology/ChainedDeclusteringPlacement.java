/*
 * Chooses backup nodes for an origin node by chained declustering: its replicas are the nodes that
 * follow it in the given order, wrapping around at the end.
 */
package com.couchbase.analytics.topology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChainedDeclusteringPlacement {

    private static final Logger LOGGER = LogManager.getLogger();

    private final List<String> orderedExistingNodes;
    private final int backups;

    private ChainedDeclusteringPlacement(List<String> orderedExistingNodes, int backups) {
        this.orderedExistingNodes = orderedExistingNodes;
        this.backups = backups;
    }

    public static ChainedDeclusteringPlacement of(List<String> orderedExistingNodes, int backups) {
        return new ChainedDeclusteringPlacement(orderedExistingNodes, backups);
    }

    /**
     * Uses the first position of origin in the list and returns an empty list with a warning if it
     * is absent. For nodes [a,b,c,d] with two backups and origin c, the walk yields d then a.
     */
    public List<String> getReplicas(String origin) {
        List<String> replicas = new ArrayList<>();

        int nodeIndex = orderedExistingNodes.indexOf(origin);
        if (nodeIndex == -1) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Could not find node {} in keep nodes", origin);
            }
            return Collections.emptyList();
        }

        int maxReplicas = orderedExistingNodes.size();
        // maxReplicas caps the walk at one pass over the list, so when backups exceeds the
        // available nodes the loop stops with every other node, e.g. three replicas from four
        // nodes.
        while (replicas.size() != backups && maxReplicas > 0) {
            String replica = orderedExistingNodes.get(++nodeIndex % orderedExistingNodes.size());
            if (!replica.equals(origin)) {
                replicas.add(replica);
            }
            maxReplicas--;
        }
        return replicas;
    }
}
