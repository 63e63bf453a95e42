/*
 * Provides the query compiler with a scan source over a Couchbase bucket, or over one collection
 * of it. Construction fixes the partition locations and the three-part scan schema: data record,
 * meta record and string key. At job generation, buildDatasourceScanRuntime builds serializers in
 * that same order. It also fills a configuration map that names the link, the bucket and, when a
 * collection was given, its scope, collection and manifest ids. That map goes to both the
 * Couchbase adapter factory and the BucketOperatorDescriptor it returns.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.adapter.CouchbaseConnectorFactory;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketDataSourcePropertiesProvider;
import com.couchbase.analytics.metadata.CBMetadataRecordTypes;
import com.couchbase.analytics.runtime.BucketOperatorDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.asterix.active.EntityId;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.external.adapter.factory.GenericAdapterFactory;
import org.apache.asterix.external.provider.AdapterFactoryProvider;
import org.apache.asterix.external.util.ExternalDataUtils;
import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.metadata.declared.DataSource;
import org.apache.asterix.metadata.declared.DataSourceId;
import org.apache.asterix.metadata.declared.IMutationDataSource;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksAbsolutePartitionConstraint;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksPartitionConstraint;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.common.utils.Pair;
import org.apache.hyracks.algebricks.core.algebra.base.LogicalVariable;
import org.apache.hyracks.algebricks.core.algebra.expressions.IVariableTypeEnvironment;
import org.apache.hyracks.algebricks.core.algebra.expressions.ScalarFunctionCallExpression;
import org.apache.hyracks.algebricks.core.algebra.metadata.IDataSource;
import org.apache.hyracks.algebricks.core.algebra.metadata.IDataSourcePropertiesProvider;
import org.apache.hyracks.algebricks.core.algebra.metadata.IProjectionInfo;
import org.apache.hyracks.algebricks.core.algebra.operators.logical.IOperatorSchema;
import org.apache.hyracks.algebricks.core.algebra.properties.INodeDomain;
import org.apache.hyracks.algebricks.core.jobgen.impl.JobGenContext;
import org.apache.hyracks.api.dataflow.IOperatorDescriptor;
import org.apache.hyracks.api.dataflow.value.ISerializerDeserializer;
import org.apache.hyracks.api.dataflow.value.RecordDescriptor;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.job.JobSpecification;
import org.apache.hyracks.storage.am.common.api.ITupleFilterFactory;

public class BucketDatasource extends DataSource implements IMutationDataSource {

    /**
     * Passed to the DataSource super constructor as this source's type tag.
     */
    private static final byte BUCKET_DATASOURCE_TYPE = -1;

    private final Bucket bucket;
    private final AlgebricksAbsolutePartitionConstraint locationConstraints;
    private final List<ScalarFunctionCallExpression> keyAccessScalarFunctionCallExpression;
    private final String scopeName;
    private final String collectionName;
    private final int collectionId;
    private final long manifestUid;

    /**
     * Leaves scope and collection null and both ids at 0. Because collectionName is null, the scan
     * configuration later omits every collection field.
     */
    public BucketDatasource(IClusterStateManager csm, DataSourceId id, INodeDomain domain, Bucket bucket,
            List<ScalarFunctionCallExpression> keyAccessScalarFunctionCallExpression) throws AlgebricksException {
        this(csm, id, domain, bucket, null, null, 0, 0, keyAccessScalarFunctionCallExpression);
    }

    /**
     * A source over one collection of the bucket, as of the given collections manifest.
     */
    public BucketDatasource(IClusterStateManager csm, DataSourceId id, INodeDomain domain, Bucket bucket,
            String scopeName, String collectionName, int collectionId, long manifestUid,
            List<ScalarFunctionCallExpression> keyAccessScalarFunctionCallExpression) throws AlgebricksException {
        // The item type is a fully open record and the meta type is the Couchbase meta record
        // type. buildDatasourceScanRuntime reads these back as itemType and metaItemType to choose
        // serializers.
        super(id, RecordUtil.FULLY_OPEN_RECORD_TYPE, CBMetadataRecordTypes.CB_META_RECORD_TYPE, BUCKET_DATASOURCE_TYPE,
                domain);
        // Get the locations
        this.locationConstraints = getLocations(csm);
        this.bucket = bucket;
        this.keyAccessScalarFunctionCallExpression = keyAccessScalarFunctionCallExpression;
        this.scopeName = scopeName;
        this.collectionName = collectionName;
        this.collectionId = collectionId;
        this.manifestUid = manifestUid;
        // The order here is data, meta, key string. The getters below depend on this order for
        // scan variables, and the record descriptor built at scan time uses it for serializers.
        this.schemaTypes = new IAType[] { RecordUtil.FULLY_OPEN_RECORD_TYPE, CBMetadataRecordTypes.CB_META_RECORD_TYPE,
                BuiltinType.ASTRING };
    }

    public Bucket getBucket() {
        return bucket;
    }

    public EntityId getSourceId() {
        return bucket.getActiveEntityId();
    }

    public List<ScalarFunctionCallExpression> getKeyAccessExpression() {
        return keyAccessScalarFunctionCallExpression;
    }

    /**
     * The meta record is always the second scan variable, following the order in schemaTypes.
     */
    public LogicalVariable getMetaVariable(List<LogicalVariable> dataScanVariables) {
        return dataScanVariables.get(1);
    }

    public LogicalVariable getDataRecordVariable(List<LogicalVariable> dataScanVariables) {
        return dataScanVariables.get(0);
    }

    /**
     * Every variable from index 2 on counts as a primary key. For example, variables [rec, meta,
     * key] give [key], and with only two variables the list is empty. The result is a subList
     * view, not a copy.
     */
    public List<LogicalVariable> getPkVars(List<LogicalVariable> allVars) {
        return allVars.subList(2, allVars.size());
    }

    /**
     * Always reports true for every instance.
     */
    @Override
    public boolean isChange() {
        return true;
    }

    @Override
    public Pair<IOperatorDescriptor, AlgebricksPartitionConstraint> buildDatasourceScanRuntime(
            MetadataProvider metadataProvider, IDataSource<DataSourceId> dataSource,
            List<LogicalVariable> scanVariables, List<LogicalVariable> projectVariables, boolean projectPushed,
            List<LogicalVariable> minFilterVars, List<LogicalVariable> maxFilterVars,
            ITupleFilterFactory tupleFilterFactory, long outputLimit, IOperatorSchema opSchema,
            IVariableTypeEnvironment typeEnv, JobGenContext context, JobSpecification jobSpec, Object implConfig,
            IProjectionInfo<?> projectionInfo) throws AlgebricksException {
        // Rejects any tuple filter and any limit of 0 or more. Only a negative outputLimit with no
        // filter passes. So the optimizer must not push filters or limits into this scan.
        if (tupleFilterFactory != null || outputLimit >= 0) {
            throw new CompilationException(ErrorCode.COMPILATION_ILLEGAL_STATE,
                    new Serializable[] { "Tuple filter and limit are not supported" });
        }
        try {
            // The payload serializer comes from the provider's data format. The meta and key
            // serializers come from the shared SerializerDeserializerProvider.
            ISerializerDeserializer payloadSerde =
                    metadataProvider.getDataFormat().getSerdeProvider().getSerializerDeserializer(itemType);
            final ArrayList<ISerializerDeserializer> serdes = new ArrayList<>();
            serdes.add(payloadSerde);
            serdes.add(SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(metaItemType));
            serdes.add(SerializerDeserializerProvider.INSTANCE
                    .getSerializerDeserializer(BuiltinType.ASTRING));
            // The fields are in the order payload, meta, string, the same as schemaTypes. A change
            // to one order must be made in the other as well.
            final RecordDescriptor recDesc = new RecordDescriptor(serdes.toArray(new ISerializerDeserializer[serdes.size()]));
            HashMap<String, String> allConf = new HashMap<>();
            // The connector resolves the link (and its credentials) from the link's name.
            allConf.put(CouchbaseConnectorFactory.FIELD_DATAVERSE_NAME, bucket.getDataverseName().getCanonicalForm());
            allConf.put(CouchbaseConnectorFactory.FIELD_LINK_NAME, bucket.getLinkName());
            // Collection-level settings are added only for the collection constructor. A
            // bucket-wide source sends just the link, bucket name and UUID.
            if (collectionName != null) {
                allConf.put(CouchbaseConnectorFactory.FIELD_SCOPE_NAMES, scopeName);
                allConf.put(CouchbaseConnectorFactory.FIELD_COLLECTION_NAMES, collectionName);
                allConf.put(CouchbaseConnectorFactory.FIELD_COLLECTION_UIDS, IngestionJobUtil.encodeCid(collectionId));
                // manifestUid is cast to int and then encoded with the same encodeCid call used
                // for the collection id.
                allConf.put(CouchbaseConnectorFactory.FIELD_MANIFEST_UID, IngestionJobUtil.encodeCid((int) manifestUid));
            }
            allConf.put("BucketName", bucket.getBucketName());
            allConf.put("UUID", bucket.getUuid());

            // Runs on the same allConf map that is then given to the adapter factory and the
            // operator, so it must run before either is built.
            ExternalDataUtils.prepareFeed(allConf, bucket.getDataverseName(), bucket.getBucketName());

            // The cast assumes the provider returns a GenericAdapterFactory for the Couchbase
            // connector class. Any other factory type would fail here with a ClassCastException.
            GenericAdapterFactory adapterFactory = (GenericAdapterFactory) AdapterFactoryProvider.getAdapterFactory(
                    metadataProvider.getApplicationContext().getServiceContext(),
                    CouchbaseConnectorFactory.class.getName(), allConf, RecordUtil.FULLY_OPEN_RECORD_TYPE,
                    CBMetadataRecordTypes.CB_META_RECORD_TYPE, context.getWarningCollector());

            final BucketOperatorDescriptor bucketOp =
                    new BucketOperatorDescriptor(jobSpec, recDesc, bucket.getActiveEntityId(), adapterFactory, allConf);

            // The locations were worked out once, in the constructor, so every scan built from
            // this instance uses the cluster locations from that moment.
            return new Pair<>(bucketOp, locationConstraints);

        } catch (HyracksDataException e) {
            // Serializer or adapter setup failures of type HyracksDataException are wrapped so the
            // method throws only AlgebricksException.
            throw new AlgebricksException(e);
        }
    }

    /**
     * Removes duplicate location entries through a HashSet. For example, ["nc1", "nc1", "nc2"]
     * becomes the two entries nc1 and nc2, one each. The order of the resulting array is not
     * defined by HashSet.
     */
    public static AlgebricksAbsolutePartitionConstraint getLocations(IClusterStateManager csm) {
        String[] allPartitions = csm.getClusterLocations().getLocations();
        Set<String> ncs = new HashSet<>(Arrays.asList(allPartitions));
        return new AlgebricksAbsolutePartitionConstraint(ncs.toArray(new String[ncs.size()]));
    }

    @Override
    public boolean isScanAccessPathALeaf() {
        return true;
    }

    @Override
    public IDataSourcePropertiesProvider getPropertiesProvider() {
        // Builds a new properties provider on every call, tied to this source and its domain.
        return new BucketDataSourcePropertiesProvider(this, domain);
    }
}
