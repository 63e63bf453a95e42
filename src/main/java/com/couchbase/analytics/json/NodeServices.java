/*
 * Maps the node-services JSON into a revision pair and a list of nodes, each with its service
 * ports and an optional external address. Jackson builds every class through its annotated
 * constructor. NodeExt and AlternateAddress both pass their port maps through withoutUnknown, so
 * services this program does not know never reach callers. A missing nodesExt or port map becomes
 * empty, while a missing alternate address stays null.
 */
package com.couchbase.analytics.json;

import com.couchbase.analytics.bootstrap.IAlternateAddress;
import com.couchbase.analytics.bootstrap.IAlternateAddresses;
import com.couchbase.analytics.bootstrap.INodeExt;
import com.couchbase.analytics.bootstrap.NodeService;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The cluster manager's {@code /pools/default/nodeServices}: a revision and, per node, its hostname,
 * service ports and alternate addresses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeServices {
    private final long rev;
    private final long revEpoch;
    /**
     * Entries are declared as the INodeExt interface, which Jackson cannot build by itself;
     * NodeExt.MixIn, once registered for INodeExt, makes each one a NodeExt.
     */
    private final List<INodeExt> nodesExt;

    @JsonCreator
    public NodeServices(@JsonProperty("rev") long rev, @JsonProperty("revEpoch") long revEpoch,
            @JsonProperty("nodesExt") List<INodeExt> nodesExt) {
        this.rev = rev;
        this.revEpoch = revEpoch;
        // An absent node list becomes Collections.emptyList(), which is immutable.
        this.nodesExt = nodesExt == null ? Collections.emptyList() : nodesExt;
    }

    public long getRev() {
        return rev;
    }

    public long getRevEpoch() {
        return revEpoch;
    }

    public List<INodeExt> getNodesExt() {
        return nodesExt;
    }

    @Override
    public String toString() {
        return "NodeServices{rev=" + rev + ", revEpoch=" + revEpoch + ", nodesExt=" + nodesExt + '}';
    }

    /**
     * Services this program does not know are read as null keys; they are dropped.
     */
    private static Map<NodeService, Integer> withoutUnknown(Map<NodeService, Integer> ports) {
        if (ports == null) {
            return Collections.emptyMap();
        }
        // The map is changed in place. A map holds at most one null key, so every unknown service,
        // however many, sits under that key, and this one remove drops them all.
        ports.remove(null);
        return ports;
    }

    /**
     * One node: its hostname, the port of each known service it runs, and any alternate addresses.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NodeExt implements INodeExt {
        private final String hostname;
        private final Map<NodeService, Integer> services;
        private final AlternateAddresses alternateAddresses;

        @JsonCreator
        public NodeExt(@JsonProperty("hostname") String hostname,
                @JsonProperty("services") Map<NodeService, Integer> services,
                @JsonProperty("alternateAddresses") AlternateAddresses alternateAddresses) {
            this.hostname = hostname;
            this.services = withoutUnknown(services);
            // This stays null when the node reports no alternateAddresses, so callers of
            // getAlternateAddresses must check for null.
            this.alternateAddresses = alternateAddresses;
        }

        @Override
        public Map<NodeService, Integer> getServices() {
            return services;
        }

        @Override
        public String getHostname() {
            return hostname;
        }

        @Override
        public IAlternateAddresses getAlternateAddresses() {
            return alternateAddresses;
        }

        @Override
        public String toString() {
            return "NodeExt{hostname='" + hostname + "', services=" + services + ", alternateAddresses="
                    + alternateAddresses + '}';
        }

        /**
         * Mix-in that reads any {@link INodeExt} as a {@link NodeExt}.
         */
        @JsonDeserialize(as = NodeExt.class)
        public interface MixIn {
        }
    }

    /**
     * Wraps only the external alternate address; any other kind of alternate address in the JSON
     * is ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AlternateAddresses implements IAlternateAddresses {
        private final AlternateAddress external;

        @JsonCreator
        public AlternateAddresses(@JsonProperty("external") AlternateAddress external) {
            // external is null when the JSON has none.
            this.external = external;
        }

        @Override
        public IAlternateAddress getExternal() {
            return external;
        }

        @Override
        public String toString() {
            return "AlternateAddresses{external=" + external + '}';
        }
    }

    /**
     * The external address of a node: its hostname and the ports to use with it. Unknown services
     * are dropped from ports just as they are for NodeExt.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AlternateAddress implements IAlternateAddress {
        private final String hostname;
        private final Map<NodeService, Integer> ports;

        @JsonCreator
        public AlternateAddress(@JsonProperty("hostname") String hostname,
                @JsonProperty("ports") Map<NodeService, Integer> ports) {
            this.hostname = hostname;
            this.ports = withoutUnknown(ports);
        }

        @Override
        public String getHostname() {
            return hostname;
        }

        @Override
        public Map<NodeService, Integer> getPorts() {
            return ports;
        }

        @Override
        public String toString() {
            return "AlternateAddress{hostname='" + hostname + "', ports=" + ports + '}';
        }
    }
}
