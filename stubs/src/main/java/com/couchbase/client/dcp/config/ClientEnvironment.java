// Stand-in for the change-stream client's environment, not the real library: the settings a client
// was built with.
package com.couchbase.client.dcp.config;

import java.util.Map;

import com.couchbase.client.core.time.Delay;
import com.couchbase.client.dcp.ConnectionNameGenerator;

public class ClientEnvironment {
    private final String bucket;
    private final ConnectionNameGenerator connectionNameGenerator;
    private final Delay configProviderReconnectDelay;
    private final Delay dcpChannelsReconnectDelay;
    private final long configProviderAttemptTimeout;
    private final long configProviderTotalTimeout;
    private final long dcpChannelAttemptTimeout;
    private final long dcpChannelTotalTimeout;
    private final Map<DcpControl.Names, String> controls;
    private volatile String uuid = "";

    public ClientEnvironment(String bucket, ConnectionNameGenerator connectionNameGenerator,
            Delay configProviderReconnectDelay, Delay dcpChannelsReconnectDelay, long configProviderAttemptTimeout,
            long configProviderTotalTimeout, long dcpChannelAttemptTimeout, long dcpChannelTotalTimeout,
            Map<DcpControl.Names, String> controls) {
        this.bucket = bucket;
        this.connectionNameGenerator = connectionNameGenerator;
        this.configProviderReconnectDelay = configProviderReconnectDelay;
        this.dcpChannelsReconnectDelay = dcpChannelsReconnectDelay;
        this.configProviderAttemptTimeout = configProviderAttemptTimeout;
        this.configProviderTotalTimeout = configProviderTotalTimeout;
        this.dcpChannelAttemptTimeout = dcpChannelAttemptTimeout;
        this.dcpChannelTotalTimeout = dcpChannelTotalTimeout;
        this.controls = controls;
    }

    public String bucket() {
        return bucket;
    }

    public ConnectionNameGenerator connectionNameGenerator() {
        return connectionNameGenerator;
    }

    public Delay configProviderReconnectDelay() {
        return configProviderReconnectDelay;
    }

    public Delay dcpChannelsReconnectDelay() {
        return dcpChannelsReconnectDelay;
    }

    public long configProviderAttemptTimeout() {
        return configProviderAttemptTimeout;
    }

    public long configProviderTotalTimeout() {
        return configProviderTotalTimeout;
    }

    public long dcpChannelAttemptTimeout() {
        return dcpChannelAttemptTimeout;
    }

    public long dcpChannelTotalTimeout() {
        return dcpChannelTotalTimeout;
    }

    /** The value of a connection control, or null when it was not set. */
    public String control(DcpControl.Names name) {
        return controls.get(name);
    }

    /** The bucket uuid, once a config was received; "" before. */
    public String uuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
