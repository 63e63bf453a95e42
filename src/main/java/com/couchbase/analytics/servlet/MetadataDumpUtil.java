/*
 * Builds a JSON snapshot of the analytics metadata catalog. fetchMetadata takes read locks on the
 * metadata dataverse and each catalog dataset, then runs one metadata transaction that fills an
 * object with a version number, one field per entity kind, and the links. A failure in one section
 * is stored as a coded error appended to the object, and the remaining sections are still dumped,
 * so a partial result can be returned. Locks are released in a finally block whether or not the
 * dump succeeds.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.metadata.CBMetadataIndexes;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.util.LinkUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.asterix.common.api.ICodedMessage;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.metadata.LockList;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.api.IMetadataIndex;
import org.apache.asterix.metadata.bootstrap.MetadataBuiltinEntities;
import org.apache.asterix.metadata.bootstrap.MetadataPrimaryIndexes;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.utils.MetadataConstants;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.util.JSONUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataDumpUtil {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Emitted as the top-level "version" field of each dump.
     */
    private static final int VERSION = 1;

    private MetadataDumpUtil() {}

    /**
     * Never throws: any failure while locking or reading is logged as a warning, and the object is
     * returned with whatever fields were set before the failure, possibly none. The provider
     * carries the lock list shared by lock and unlock, and it receives the transaction context in
     * putMetadata.
     */
    public static JsonNode fetchMetadata(AnalyticsCcApplicationContext appCtx) {
        ObjectNode metadataJson = JSONUtil.createObject();
        MetadataProvider md = MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        IMetadataLockManager mdLockManager = appCtx.getMetadataLockManager();
        try {
            lock(md, mdLockManager);
            LOGGER.debug("acquired locks to fetch metadata");
            putMetadata(md, appCtx, metadataJson);
        } catch (Throwable th) {
            LOGGER.warn("encountered exception while fetching metadata", th);
        } finally {
            // Runs even when lock fails part way, releasing the locks recorded in the provider's
            // list so far.
            unlock(md);
        }
        return metadataJson;
    }

    /**
     * Runs the dump in its own metadata transaction, which is committed on success or aborted on
     * any throwable before that throwable is rethrown.
     */
    public static void putMetadata(MetadataProvider md, AnalyticsCcApplicationContext appCtx, ObjectNode metadataJson)
            throws RemoteException {
        MetadataTransactionContext mdTxnCtx = null;
        try {
            mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            md.setMetadataTxnContext(mdTxnCtx);
            putMetadata(metadataJson, mdTxnCtx, appCtx);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
        } catch (Throwable th) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            throw th;
        }
    }

    /**
     * Each section is read independently: an AlgebricksException leaves that field absent and adds
     * an error, while later sections still run. The error list is appended only when non-empty, so
     * a clean dump carries no errors.
     */
    public static void putMetadata(ObjectNode o, MetadataTransactionContext mdTxnCtx,
            AnalyticsCcApplicationContext appCtx) {
        List<ICodedMessage> errors = new ArrayList<>();
        o.put("version", VERSION);
        // The integer is the payload position passed to getEntitiesAsJson and varies per index,
        // for example 1 for scopes and 3 for indexes and buckets.
        putEntities(o, "scopes", mdTxnCtx, MetadataPrimaryIndexes.DATAVERSE_DATASET, 1, errors);
        putEntities(o, "collections", mdTxnCtx, MetadataPrimaryIndexes.DATASET_DATASET, 2, errors);
        putEntities(o, "datatypes", mdTxnCtx, MetadataPrimaryIndexes.DATATYPE_DATASET, 2, errors);
        putEntities(o, "indexes", mdTxnCtx, MetadataPrimaryIndexes.INDEX_DATASET, 3, errors);
        putEntities(o, "synonyms", mdTxnCtx, MetadataPrimaryIndexes.SYNONYM_DATASET, 2, errors);
        putEntities(o, "functions", mdTxnCtx, MetadataPrimaryIndexes.FUNCTION_DATASET, 3, errors);
        putEntities(o, "libraries", mdTxnCtx, MetadataPrimaryIndexes.LIBRARY_DATASET, 2, errors);
        putEntities(o, "buckets", mdTxnCtx, CBMetadataIndexes.BUCKET_DATASET, 3, errors);
        putLinks(o, appCtx, mdTxnCtx, errors);
        if (!errors.isEmpty()) {
            ServletUtil.appendToObject(errors, o);
        }
    }

    /**
     * Only AlgebricksException becomes an error entry; any other exception propagates to
     * putMetadata, which aborts the whole transaction.
     */
    private static void putEntities(ObjectNode o, String fieldName, MetadataTransactionContext mdTxnCtx,
            IMetadataIndex mdIndex, int payloadPosition, List<ICodedMessage> errors) {
        try {
            JsonNode entitiesAsJson = MetadataManager.INSTANCE.getEntitiesAsJson(mdTxnCtx, mdIndex, payloadPosition);
            o.set(fieldName, entitiesAsJson);
        } catch (AlgebricksException e) {
            errors.add(AnalyticsError.of(e));
        }
    }

    private static void putLinks(ObjectNode o, AnalyticsCcApplicationContext appCtx,
            MetadataTransactionContext mdTxnCtx, List<ICodedMessage> errors) {
        try {
            // The array is added before any links are read, so after a failure it stays in the
            // object holding only the links added before the error.
            ArrayNode linksJson = o.putArray("links");
            List<Link> links = CBMetadataUtil.getLinks(mdTxnCtx);
            for (Link link : links) {
                // Local links, and links whose details lookup returns empty, fall back to the
                // basic form from linkToJson; all others use the full details object.
                if (link.getType() == Link.LinkType.CB_LOCAL) {
                    linksJson.add(linkToJson(link));
                    continue;
                }
                Optional<ObjectNode> linkDetails =
                        LinkUtils.getLinkDetailsJSON(link, appCtx.getNsServerHelper(), LinkUtils.ApiVersion.LATEST);
                if (linkDetails.isEmpty()) {
                    linksJson.add(linkToJson(link));
                    continue;
                }
                linksJson.add(linkDetails.get());
            }
        } catch (Throwable t) {
            // Catches every throwable, unlike putEntities, so a failing link lookup drops the
            // remaining links but does not abort the dump.
            errors.add(AnalyticsError.of(t));
        }
    }

    private static ObjectNode linkToJson(Link link) {
        ObjectNode json = JSONUtil.createObject();
        LinkUtils.putLinkInfo(link, json);
        // A link whose active state is unset is reported as inactive.
        json.put("active", link.isActive().getOrElse(false));
        return json;
    }

    /**
     * Takes a read lock on the metadata dataverse, then a dataset read lock on each catalog
     * dataset the dump reads, including the link dataset used by putLinks. Each lock is recorded
     * in the provider's list so unlock can release them together.
     */
    private static void lock(MetadataProvider md, IMetadataLockManager mdLockManager) throws AlgebricksException {
        LockList locks = md.getLocks();
        mdLockManager.acquireDataverseReadLock(locks, MetadataConstants.METADATA_DATAVERSE_NAME);
        mdLockManager.acquireDatasetReadLock(locks, MetadataPrimaryIndexes.DATAVERSE_DATASET.getDataverseName(),
                MetadataPrimaryIndexes.DATAVERSE_DATASET.getIndexedDatasetName());
        mdLockManager.acquireDatasetReadLock(locks, MetadataPrimaryIndexes.DATASET_DATASET.getDataverseName(),
                MetadataPrimaryIndexes.DATASET_DATASET.getIndexedDatasetName());
        mdLockManager.acquireDatasetReadLock(locks, MetadataPrimaryIndexes.DATATYPE_DATASET.getDataverseName(),
                MetadataPrimaryIndexes.DATATYPE_DATASET.getIndexedDatasetName());
        mdLockManager.acquireDatasetReadLock(locks, MetadataPrimaryIndexes.INDEX_DATASET.getDataverseName(),
                MetadataPrimaryIndexes.INDEX_DATASET.getIndexedDatasetName());
        mdLockManager.acquireDatasetReadLock(locks, MetadataPrimaryIndexes.SYNONYM_DATASET.getDataverseName(),
                MetadataPrimaryIndexes.SYNONYM_DATASET.getIndexedDatasetName());
        mdLockManager.acquireDatasetReadLock(locks, MetadataPrimaryIndexes.FUNCTION_DATASET.getDataverseName(),
                MetadataPrimaryIndexes.FUNCTION_DATASET.getIndexedDatasetName());
        mdLockManager.acquireDatasetReadLock(locks, MetadataPrimaryIndexes.LIBRARY_DATASET.getDataverseName(),
                MetadataPrimaryIndexes.LIBRARY_DATASET.getIndexedDatasetName());
        mdLockManager.acquireDatasetReadLock(locks, CBMetadataIndexes.BUCKET_DATASET.getDataverseName(),
                CBMetadataIndexes.BUCKET_DATASET.getIndexedDatasetName());
        mdLockManager.acquireDatasetReadLock(locks, CBMetadataIndexes.LINK_DATASET.getDataverseName(),
                CBMetadataIndexes.LINK_DATASET.getIndexedDatasetName());
    }

    private static void unlock(MetadataProvider md) {
        md.getLocks().unlock();
    }
}
