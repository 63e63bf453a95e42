/*
 * Extends the query metadata provider so that, for each metadata transaction, it records which
 * datasets were looked up and which functions must be authorized, and so that it can resolve
 * Couchbase scopes and collections through a bucket's collections manifest. Setting a new
 * transaction context empties both records, so they only cover lookups made since then. Callers
 * read the records through read-only views. If fetching a manifest fails with a permission error,
 * an empty manifest is returned instead and the error is not passed on.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.client.dcp.message.CollectionsManifest;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IError;
import org.apache.hyracks.api.exceptions.SourceLocation;

/**
 * Couchbase specific extension for {@link MetadataProvider}
 */
public final class CBMetadataProvider extends MetadataProvider {

    /**
     * Datasets returned by findDataset or added directly during the current transaction; being a
     * set, repeated lookups of an equal dataset are kept once.
     */
    private final Set<Dataset> txnAccessedDatasets;
    /**
     * Function identifiers recorded for authorization during the current transaction; cleared
     * together with the dataset set.
     */
    private final Set<FunctionIdentifier> txnAccessedFunctionsToAuthorize;

    CBMetadataProvider(ICcApplicationContext appCtx) {
        super(appCtx);
        this.txnAccessedDatasets = new HashSet<>();
        this.txnAccessedFunctionsToAuthorize = new HashSet<>();
    }

    @Override
    public void setMetadataTxnContext(MetadataTransactionContext mdTxnCtx) {
        super.setMetadataTxnContext(mdTxnCtx);
        // Clearing both sets here ties them to the new transaction; without it, accesses from an
        // earlier request would carry into this one's checks.
        txnAccessedDatasets.clear();
        txnAccessedFunctionsToAuthorize.clear();
    }

    /**
     * Both the scope and the collection are resolved from a single manifest fetch, so the returned
     * collection id and manifest uid come from the same manifest. For bucket b, scope s and
     * collection c, a missing collection is reported as "b.s.c".
     */
    public CollectionReference lookupCollection(CbLinkReference linkRef, BucketFullyQualifiedName bucketName,
            String scopeName, String collectionName) throws AlgebricksException, HyracksDataException {
        // look up the requested scope and collection in the bucket's collections manifest
        CollectionsManifest manifest = getCollectionsManifest(linkRef, bucketName.getBucket());
        CollectionsManifest.ScopeInfo scope = manifest.getScope(scopeName);
        if (scope == null) {
            throw new AnalyticsAlgebricksException(ErrorCode.CB_SCOPE_DOES_NOT_EXIST,
                    new Serializable[] { bucketName.getBucket() + "." + scopeName });
        }
        CollectionsManifest.CollectionInfo collection = manifest.getCollection(scope, collectionName);
        if (collection == null) {
            throw new AnalyticsAlgebricksException(ErrorCode.CB_COLLECTION_DOES_NOT_EXIST,
                    new Serializable[] { bucketName.getBucket() + "." + scopeName + "." + collectionName });
        }

        return new CollectionReference(collection.id(), scopeName, collectionName, manifest.getUid());
    }

    public CollectionsManifest getCollectionsManifest(ICbLinkReference linkRef, String bucketName)
            throws HyracksDataException {
        try {
            return getAnalyticsApplicationContext().getNsServerHelper().getCollectionsManifest(bucketName, linkRef);
        } catch (HyracksDataException e) {
            // Only USER_MISSING_PERMISSION, UNAUTHORIZED_USER and FORBIDDEN are turned into the
            // empty manifest; any other failure is rethrown unchanged.
            if (e.matchesAny(ErrorCode.USER_MISSING_PERMISSION,
                    new IError[] { ErrorCode.UNAUTHORIZED_USER, ErrorCode.FORBIDDEN })) {
                return CollectionsManifest.EMPTY_MANIFEST;
            }
            throw e;
        }
    }

    @Override
    public void validateDataverseName(DataverseName dataverseName, SourceLocation sourceLoc)
            throws AlgebricksException {
        super.validateDataverseName(dataverseName, sourceLoc);
        // Runs after the base checks and adds one rule: a name with one or two parts passes, and a
        // name such as a.b.c, with three parts, is rejected.
        if (dataverseName.getPartCount() > 2) {
            throw new AnalyticsAlgebricksException(ErrorCode.INVALID_DATAVERSE_NAME_PART_COUNT, sourceLoc,
                    new Serializable[] { dataverseName });
        }
    }

    public IAnalyticsApplicationContext getAnalyticsApplicationContext() {
        // Assumes the context passed to the constructor implements IAnalyticsApplicationContext;
        // any other context type makes this cast throw ClassCastException.
        return (IAnalyticsApplicationContext) getApplicationContext();
    }

    public void addAccessedDataset(Dataset dataset) {
        txnAccessedDatasets.add(dataset);
    }

    /**
     * Every dataset the request looks up counts as accessed (for its scan consistency and its
     * permission checks).
     */
    @Override
    public Dataset findDataset(DataverseName dataverseName, String datasetName, boolean includingSystemDatasets)
            throws AlgebricksException {
        Dataset dataset = super.findDataset(dataverseName, datasetName, includingSystemDatasets);
        // A lookup that finds nothing is not recorded as an access.
        if (dataset != null) {
            addAccessedDataset(dataset);
        }
        return dataset;
    }

    public Set<Dataset> getAccessedDatasets() {
        // The view is backed by the live set, so it shows later additions until the next
        // setMetadataTxnContext clears the set.
        return Collections.unmodifiableSet(txnAccessedDatasets);
    }

    public void addAccessedFunctionToAuthorize(FunctionIdentifier fid) {
        txnAccessedFunctionsToAuthorize.add(fid);
    }

    public Set<FunctionIdentifier> getAccessedFunctionsToAuthorize() {
        return Collections.unmodifiableSet(txnAccessedFunctionsToAuthorize);
    }
}
