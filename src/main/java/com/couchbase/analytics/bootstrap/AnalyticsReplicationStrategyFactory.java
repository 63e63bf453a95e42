/*
 * Maps the replication strategy name "cb" to CBReplicationStrategy and passes every other name to
 * the standard factory.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.control.rebalance.CBReplicationStrategy;

import org.apache.asterix.common.replication.IReplicationStrategy;
import org.apache.asterix.common.replication.IReplicationStrategyFactory;
import org.apache.asterix.common.replication.ReplicationStrategyFactory;

public class AnalyticsReplicationStrategyFactory implements IReplicationStrategyFactory {
    public IReplicationStrategy create(String name) {
        // The match is case-sensitive, so "CB" goes to the standard factory; a null name throws
        // NullPointerException here.
        if (name.equals("cb")) {
            return new CBReplicationStrategy();
        }
        return new ReplicationStrategyFactory().create(name);
    }
}
