/*
 * Holds, for one dataset, the partition numbers a node stores and the dataflow helper factories
 * for its primary and secondary indexes, fixed at construction and read back through getters. The
 * constructor keeps the lists it is given rather than copies, so changes the caller makes to them
 * afterwards show through the getters.
 */
package com.couchbase.analytics.adapter;

import java.io.Serializable;
import java.util.List;

import org.apache.asterix.metadata.entities.Dataset;
import org.apache.hyracks.storage.am.common.dataflow.IIndexDataflowHelperFactory;

/**
 * The partitions of one dataset that a node stores, with the dataflow helper factories that open its
 * primary and secondary indexes there.
 */
public class DatasetPartitions implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Dataset dataset;
    /**
     * Partition numbers as given by the caller; the class does not sort or check them for
     * duplicates.
     */
    private final List<Integer> partitions;
    private final IIndexDataflowHelperFactory primary;
    /**
     * One factory per secondary index; may be empty when the dataset has only a primary index.
     */
    private final List<IIndexDataflowHelperFactory> secondaries;

    public DatasetPartitions(Dataset dataset, List<Integer> partitions, IIndexDataflowHelperFactory primary,
            List<IIndexDataflowHelperFactory> secondaries) {
        this.dataset = dataset;
        this.partitions = partitions;
        this.primary = primary;
        this.secondaries = secondaries;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public List<Integer> getPartitions() {
        return partitions;
    }

    public IIndexDataflowHelperFactory getPrimaryIndexDataflowHelperFactory() {
        return primary;
    }

    public List<IIndexDataflowHelperFactory> getSecondaryIndexDataflowHelperFactories() {
        return secondaries;
    }
}
