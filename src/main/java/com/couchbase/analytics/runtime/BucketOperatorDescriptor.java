/*
 * Describes a source operator with no inputs and one output. On each partition its runtime is a
 * BucketOperatorNodePushable, fed by an adapter from the shared adapter factory. The same
 * factory's data-source factory has to be a CouchbaseConnectorFactory. It also answers
 * bucket-level questions: the bucket's uuid and partition count, and the starting-point
 * calculation for a set of shadow datasets.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.adapter.CouchbaseConnectorFactory;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.client.dcp.state.SessionState;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.EntityId;
import org.apache.asterix.external.adapter.factory.GenericAdapterFactory;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.dataflow.IOperatorNodePushable;
import org.apache.hyracks.api.dataflow.value.IRecordDescriptorProvider;
import org.apache.hyracks.api.dataflow.value.RecordDescriptor;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.job.IOperatorDescriptorRegistry;
import org.apache.hyracks.dataflow.std.base.AbstractSingleActivityOperatorDescriptor;

public class BucketOperatorDescriptor extends AbstractSingleActivityOperatorDescriptor {
    private static final long serialVersionUID = 1L;
    /**
     * Runtime name placed in every runtime id this operator creates.
     */
    public static final String RUNTIME_NAME = "BO";

    private final EntityId entityId;
    private final GenericAdapterFactory adapterFactory;
    /**
     * Transient, so it is not carried when the descriptor is serialized and reads as null on a
     * deserialized copy.
     */
    private final transient Map<String, String> adapterConfiguration;

    public BucketOperatorDescriptor(IOperatorDescriptorRegistry spec, RecordDescriptor recDesc, EntityId entityId,
            GenericAdapterFactory adapterFactory, Map<String, String> adapterConfiguration) {
        super(spec, 0, 1);
        // Single output, so the record descriptor goes in slot 0.
        outRecDescs[0] = recDesc;
        this.entityId = entityId;
        this.adapterFactory = adapterFactory;
        this.adapterConfiguration = adapterConfiguration;
    }

    @Override
    public IOperatorNodePushable createPushRuntime(IHyracksTaskContext ctx, IRecordDescriptorProvider recordDescProvider,
            int partition, int nPartitions) throws HyracksDataException {
        // The partition is part of the id, so each partition's runtime gets a distinct id within
        // the entity. The name is the one the bucket's listener addresses its runtimes by.
        ActiveRuntimeId runtimeId = new ActiveRuntimeId(entityId, RUNTIME_NAME, partition);
        // Each call builds a new pushable, which creates its own adapter for this partition.
        return new BucketOperatorNodePushable(ctx, runtimeId, adapterFactory);
    }

    public EntityId getEntityId() {
        return entityId;
    }

    /**
     * The same factory instance every runtime of this operator uses to create its adapter.
     */
    public GenericAdapterFactory getAdaptorFactory() {
        return adapterFactory;
    }

    public Map<String, String> getAdaptorConfiguration() {
        return adapterConfiguration;
    }

    /**
     * Every dataset in shadows must be a ShadowDataset. Otherwise the cast in the stream throws
     * ClassCastException before the background task is started.
     */
    public void calculateStartingPoint(Bucket bucket, MetadataProvider mdProvider, List<Dataset> shadows,
            boolean force) throws HyracksDataException, AlgebricksException {
        CouchbaseConnectorFactory datasourceFactory =
                (CouchbaseConnectorFactory) adapterFactory.getDataSourceFactory();
        // The bucket's current state is read now; the starting point is then calculated in the
        // background and handed to the bucket's listener, which passes it on to the connectors.
        SessionState currentState = datasourceFactory.fetchSessionState(bucket, mdProvider, false);
        datasourceFactory.startCalculateStartingPointTask(bucket, mdProvider,
                shadows.stream().map(ShadowDataset.class::cast).collect(Collectors.toList()),
                datasourceFactory.getManifestUid(), currentState);
    }

    public String getBucketUuid() {
        CouchbaseConnectorFactory datasourceFactory =
                (CouchbaseConnectorFactory) adapterFactory.getDataSourceFactory();
        return datasourceFactory.getUuid();
    }

    public int getNumOfBucketPartitions() {
        CouchbaseConnectorFactory datasourceFactory =
                (CouchbaseConnectorFactory) adapterFactory.getDataSourceFactory();
        return datasourceFactory.getNumOfBucketPartitions();
    }
}
