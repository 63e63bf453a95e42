/*
 * Gives the query optimizer the physical properties of a bucket data source: partitioning taken
 * from the feed rule for the node domain, and no local properties.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.lang.BucketDatasource;

import java.util.Collections;
import java.util.List;

import org.apache.asterix.metadata.declared.DataSourcePartitioningProvider;
import org.apache.hyracks.algebricks.core.algebra.base.LogicalVariable;
import org.apache.hyracks.algebricks.core.algebra.metadata.IDataSourcePropertiesProvider;
import org.apache.hyracks.algebricks.core.algebra.properties.INodeDomain;
import org.apache.hyracks.algebricks.core.algebra.properties.IPhysicalPropertiesVector;
import org.apache.hyracks.algebricks.core.algebra.properties.StructuralPropertiesVector;

public class BucketDataSourcePropertiesProvider implements IDataSourcePropertiesProvider {

    private final BucketDatasource ds;
    private final INodeDomain domain;

    public BucketDataSourcePropertiesProvider(BucketDatasource dataSource, INodeDomain domain) {
        this.ds = dataSource;
        this.domain = domain;
    }

    /**
     * Partitioning comes from DataSourcePartitioningProvider's feed rule applied to the scan
     * variables, and the empty list declares no local ordering or grouping.
     */
    @Override
    public IPhysicalPropertiesVector computePropertiesVector(List<LogicalVariable> scanVariables) {
        return new StructuralPropertiesVector(
                DataSourcePartitioningProvider.getFeedPartitioningProperty(ds, domain, scanVariables),
                Collections.emptyList());
    }

}
