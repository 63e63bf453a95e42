/*
 * Builds the SQL++ queries that read Analytics metadata for a backup, and turns the JSON rows
 * those queries return into DDL text that recreates the entities on restore. The bucket backup
 * query gets an extra WHERE predicate built from the include or exclude request parameter. On
 * restore, the same parameters become a per-dataset predicate, and the remap parameter becomes
 * maps that redirect scopes or collections. Restore walks each dataverse row, then its datasets,
 * then their indices, appending everything to one StringBuilder; shared sets make each dataverse
 * creation and each link disconnect appear once per call. Malformed input raises
 * AnalyticsAlgebricksException with BACKUP_ERROR.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.lang.parser.CBParserFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.sqlpp.util.SqlppStatementUtil;
import org.apache.asterix.metadata.bootstrap.MetadataBuiltinEntities;
import org.apache.asterix.metadata.utils.MetadataConstants;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.common.utils.Pair;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.storage.am.lsm.common.impls.ConcurrentMergePolicyFactory;
import org.apache.hyracks.storage.am.lsm.common.impls.ConstantMergePolicyFactory;
import org.apache.hyracks.storage.am.lsm.common.impls.PrefixMergePolicyFactory;
import org.apache.hyracks.util.OptionalBoolean;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class BackupUtil {

    /**
     * Field names that the backup queries assign with AS and that the restore methods read back
     * from each result row.
     */
    private static final String DATAVERSE = "dataverse";
    private static final String DATASETS = "datasets";
    private static final String DATASET = "dataset";
    private static final String INDICES = "indices";
    private static final String SYNONYMS = "synonyms";
    /**
     * Statement prefixes keep their surrounding spaces so they can be appended directly before an
     * enclosed name or field path.
     */
    private static final String DISCONNECT_LINK = "DISCONNECT LINK ";
    private static final String CREATE_SYN = "CREATE ANALYTICS SYNONYM ";
    private static final String UNNEST = " UNNEST ";
    private static final String SELECT = " SELECT ";

    /**
     * Message template that names the field that failed validation.
     */
    private static final String MSG = "\"%s\" is missing or invalid";
    private static final String OVERLAPPING_REMAP = "overlapping remap";
    private static final String INVALID_REMAP = "invalid remap";
    private static final String OVERLAPPING_FILTER = "overlapping filter";
    private static final String INVALID_FILTER = "invalid filter";
    private static final String INCLUDE_EXCLUDE_MIX = "cannot specify include and exclude at the same time";

    /**
     * Request parameter names, read both when building the backup query and when building restore
     * statements.
     */
    private static final String INCLUDE = "include";
    private static final String EXCLUDE = "exclude";
    private static final String REMAP = "remap";

    /**
     * Compared against the dataset's DatasetType text in isShadowAtLocalLink.
     */
    private static final String INTERNAL_DATASET_TYPE_STRING = DatasetConfig.DatasetType.INTERNAL.toString();

    /**
     * These end at the column name; appendPredicate adds "=" and the quoted name, giving for scope
     * s1 the text (ds.ScopeName IS KNOWN AND ds.ScopeName="s1") when quote produces double quotes.
     */
    private static final String SCOPE_PREDICATE = "ds.ScopeName IS KNOWN AND ds.ScopeName";
    private static final String COL_PREDICATE = "ds.CollectionName IS KNOWN AND ds.CollectionName";
    /**
     * The default forms match a missing column as well as "_default", because a dataset without a
     * scope stands for the default scope and collection.
     */
    private static final String DEF_SCOPE_PREDICATE = "(ds.ScopeName IS UNKNOWN OR ds.ScopeName=\"_default\")";
    private static final String DEF_COL_PREDICATE = "(ds.CollectionName IS UNKNOWN OR " + "ds.CollectionName=\"_default\")";
    /**
     * The first %s takes the quoted bucket name and the second takes an extra predicate, empty or
     * " AND (...)". It returns one row per dataverse other than Metadata, with no pending
     * operation, holding the INTERNAL datasets on the Local link in that bucket and each dataset's
     * non-primary indices. This row shape is what buildBucketEntitiesRestoreStatements reads back.
     */
    private static final String BUCKET_BACKUP_STATEMENT =
            "SET `compiler.min.memory.allocation` \"false\";" + "FROM Metadata.`Dataverse` dv " + "WHERE dv.DataverseName <> \"Metadata\" AND dv.PendingOp = 0 "
                    + "SELECT dv AS `dataverse`, " + "(FROM Metadata.`Dataset` ds "
                    + "WHERE ds.DataverseName = dv.DataverseName AND ds.PendingOp = 0 AND ds.BucketName = %s AND ds.LinkName = \"Local\" "
                    + "AND ds.DatasetType = \"INTERNAL\" %s " + "SELECT ds AS `dataset`, " + "(FROM Metadata.`Index` idx "
                    + "WHERE idx.DataverseName = ds.DataverseName AND idx.DatasetName = ds.DatasetName AND idx.PendingOp = 0 AND idx.IsPrimary = false "
                    + "SELECT VALUE idx) AS `indices`" + ") AS `datasets`";
    /**
     * Returns one row per non-Metadata dataverse, with a synonyms array that may be empty;
     * buildGlobalEntitiesRestoreStatements consumes this shape.
     */
    private static final String GLOBAL_BACKUP_STATEMENT = "SET `compiler.min.memory.allocation` \"false\";"
            + "FROM Metadata.`Dataverse` dv " + "WHERE dv.DataverseName <> \"Metadata\" AND dv.PendingOp = 0 "
            + "SELECT dv AS `dataverse`, " + "(FROM Metadata.`Synonym` syn "
            + "WHERE syn.DataverseName = dv.DataverseName " + "SELECT VALUE syn) AS `synonyms`";

    private BackupUtil() {
    }

    /**
     * Fails before any query text is built if the include and exclude parameters are combined or
     * malformed.
     */
    public static String getBucketEntitiesBackupStatement(IServletRequest request, String bucket)
            throws AnalyticsAlgebricksException {
        return formatBucketBackupStatement(request, bucket);
    }

    /**
     * Takes no request parameters, so it is not filtered by scope or collection.
     */
    public static String getGlobalEntitiesBackupStatement() {
        return GLOBAL_BACKUP_STATEMENT;
    }

    /**
     * The request's include, exclude and remap parameters are parsed before any row is read, so
     * bad parameters fail with nothing appended. inputBucket is the bucket the datasets are
     * restored into. The returned text is every statement concatenated, each ending in ';'.
     */
    public static String buildBucketEntitiesRestoreStatements(IServletRequest request, JsonNode resultsNode,
            int version, String inputBucket) throws AlgebricksException {
        BiPredicate<String, String> shouldRestore = getRestorePredicate(request);
        Pair<Map<String, String>, Map<String, Map<String, Pair<String, String>>>> mapping = getMapping(request);
        Map<String, String> scopesMapping = mapping.first;
        Map<String, Map<String, Pair<String, String>>> collectionsMapping = mapping.second;

        // initial capacity; the builder grows as needed
        StringBuilder ddlStatements = new StringBuilder(256);

        // Scratch buffer reused for qualified link names, WITH clauses and index field lists; each
        // user clears it before writing.
        StringBuilder tempBuilder = new StringBuilder(32);
        // These sets live for the whole call, so a link shared by several dataverse rows is
        // disconnected once and a dataverse is created once.
        Set<String> disconnectedLinks = new HashSet<>();
        Set<DataverseName> dataversesCreated = new HashSet<>();
        // Holds the bucket of the first dataset seen; every later dataset must name the same
        // bucket.
        MutableObject<String> firstBucket = new MutableObject<>(null);
        // Decided once, from the first dataset: true when the target bucket differs from the
        // backed-up bucket, in which case scope and collection remapping is skipped.
        MutableObject<Boolean> bucketRemap = new MutableObject<>(null);
        // traverse over the results and build the restore statements
        for (int i = 0; i < resultsNode.size(); i++) {
            JsonNode dataverseInfo = resultsNode.get(i);

            // get the dataverse, datasets
            JsonNode dataverse = validateField(dataverseInfo.get(DATAVERSE), DATAVERSE, Objects::isNull);
            JsonNode dataverseDatasets = validateField(dataverseInfo.get(DATASETS), DATASETS, Objects::isNull);

            // extract dataverse name
            DataverseName dataverseName = DataverseName.createFromCanonicalForm(getText(dataverse, "DataverseName"));

            // generate datasets and indices DDLs (which also generate the dataverse DDL)
            generateDatasetsAndIndicesDDLs(ddlStatements, dataverseName, dataverseDatasets, disconnectedLinks,
                    dataversesCreated, inputBucket, version, tempBuilder, scopesMapping, collectionsMapping,
                    shouldRestore, firstBucket, bucketRemap);
        }

        return ddlStatements.toString();
    }

    /**
     * Each row yields at most one dataverse creation followed by one CREATE ANALYTICS SYNONYM per
     * synonym. Unlike the bucket path, no request filters or remaps apply.
     */
    public static String buildGlobalEntitiesRestoreStatements(JsonNode resultsNode, int version)
            throws AlgebricksException {
        // initial capacity; the builder grows as needed
        StringBuilder ddlStatements = new StringBuilder(256);
        Set<DataverseName> dataversesCreated = new HashSet<>();
        // traverse over the results and build the restore statements
        for (int i = 0; i < resultsNode.size(); i++) {
            JsonNode dataverseInfo = resultsNode.get(i);

            // get the dataverse, synonyms
            JsonNode dataverse = validateField(dataverseInfo.get(DATAVERSE), DATAVERSE, Objects::isNull);
            // Synonyms must be an actual array; the other fields only have to be present.
            JsonNode synonyms = validateField(dataverseInfo.get(SYNONYMS), SYNONYMS, syn -> !isArray(syn));

            // extract dataverse name
            DataverseName dataverseName = DataverseName.createFromCanonicalForm(getText(dataverse, "DataverseName"));

            // generate the dataverse DDL, then the synonyms DDLs
            generateDataverseDDL(ddlStatements, dataverseName, true, version, dataversesCreated);
            generateSynonymDDL(ddlStatements, synonyms, version);
        }

        return ddlStatements.toString();
    }

    /**
     * The validator returns true for bad input, the opposite of a usual check. With
     * Objects::isNull a missing field fails; with syn -> !isArray(syn) anything but an array
     * fails. A valid node is returned unchanged so the call can be used inline.
     */
    public static JsonNode validateField(JsonNode jsonNode, String fieldName, Predicate<JsonNode> validator)
            throws AnalyticsAlgebricksException {
        if (validator.test(jsonNode)) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, String.format(MSG, fieldName));
        }
        return jsonNode;
    }

    /**
     * Set.add returns false for a name already present, so repeated dataverses across rows or
     * datasets produce a single statement. The Metadata and Default dataverses are skipped because
     * they already exist.
     */
    private static void generateDataverseDDL(StringBuilder ddlStatements, DataverseName dataverseName,
            boolean createDataverse, int version, Set<DataverseName> dataversesCreated) {
        // the Metadata and Default dataverses are never created; others only once
        if (createDataverse && !dataverseName.equals(MetadataConstants.METADATA_DATAVERSE_NAME)
                && !dataverseName.equals(MetadataBuiltinEntities.DEFAULT_DATAVERSE_NAME)) {
            boolean addDataverse = dataversesCreated.add(dataverseName);
            if (addDataverse) {
                // create the dataverse statement
                SqlppStatementUtil.getCreateDataverseStatement(ddlStatements, dataverseName, true, version);
            }
        }
    }

    /**
     * Runs once per dataverse row. The checks on bucket, scope and collection run for every
     * dataset, including those the filter later skips, so an inconsistent backup fails even when
     * part of it is filtered out.
     */
    private static void generateDatasetsAndIndicesDDLs(StringBuilder ddlStatements, DataverseName dataverseName,
            JsonNode datasets, Set<String> disconnectedLinks, Set<DataverseName> dataversesCreated,
            String targetBucket, int version, StringBuilder tempBuilder, Map<String, String> scopesMapping,
            Map<String, Map<String, Pair<String, String>>> collectionsMapping, BiPredicate<String, String> shouldRestore,
            Mutable<String> firstBucket, Mutable<Boolean> bucketRemap) throws AnalyticsAlgebricksException {
        // iterate over the dataset and their indices and build the statements
        for (int j = 0; j < datasets.size(); j++) {
            // each entry contains {"dataset": .. , "indices": [...]}
            JsonNode datasetInfo = datasets.get(j);

            // get the dataset and dataset info, and indices
            JsonNode dataset = validateField(datasetInfo.get(DATASET), DATASET, Objects::isNull);
            JsonNode indices = validateField(datasetInfo.get(INDICES), INDICES, Objects::isNull);
            String bucketName = getText(dataset, "BucketName");
            String scopeName = getOptionalText(dataset, "ScopeName");
            String collectionName = getOptionalText(dataset, "CollectionName");
            // Scope and collection must be both present or both absent; either one alone is
            // rejected with an empty message.
            if (scopeName == null && collectionName != null || scopeName != null && collectionName == null) {
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, "");
            }
            String datasetName = getText(dataset, "DatasetName");
            String linkName = getText(dataset, "LinkName");
            String datasetType = getText(dataset, "DatasetType");
            // The first dataset of the first row fixes the expected bucket; a dataset from any
            // other bucket aborts the restore.
            if (firstBucket.getValue() == null) {
                firstBucket.setValue(bucketName);
            } else if (!bucketName.equals(firstBucket.getValue())) {
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, "");
            }
            // Example: data backed up from bucket b1 and restored into b2 sets this to true, so
            // each dataset keeps its original scope and collection inside b2.
            if (bucketRemap.getValue() == null) {
                bucketRemap.setValue(!targetBucket.equals(bucketName));
            }
            // Only datasets on the Local link of INTERNAL type that pass the include or exclude
            // predicate are recreated.
            if (shouldRestore(scopeName, collectionName, linkName, datasetType, shouldRestore)) {
                appendDatasetAndIndices(ddlStatements, dataverseName, dataset, indices, targetBucket, scopeName,
                        collectionName, datasetName, disconnectedLinks, dataversesCreated, version, tempBuilder,
                        scopesMapping, collectionsMapping, bucketRemap);
            }
        }
    }

    /**
     * Appends, in this order: the dataverse creation (once), the link disconnect (once per link),
     * the dataset drop, the dataset creation, then a drop and a create for each index. The link is
     * disconnected before the dataset is dropped, and the dataset is dropped before it is
     * recreated. The dataset keeps its original name; only its bucket, scope and collection can
     * change.
     */
    private static void appendDatasetAndIndices(StringBuilder appender, DataverseName dataverse, JsonNode dataset,
            JsonNode indices, String targetBucket, String originalScopeName, String originalCollectionName,
            String originalDatasetName, Set<String> disconnectedLinks, Set<DataverseName> dataversesCreated,
            int version, StringBuilder temp, Map<String, String> scopesMapping,
            Map<String, Map<String, Pair<String, String>>> collectionsMapping, Mutable<Boolean> bucketRemap)
            throws AnalyticsAlgebricksException {
        String linkName = getText(dataset, "LinkName");

        // we handle the bucket remap, otherwise use original scope and collection
        String targetScope = originalScopeName;
        String targetCollection = originalCollectionName;

        // if we remapped the bucket, then the target scope/collection should stay as is
        if (!bucketRemap.getValue()) {
            String originalScope = originalScopeName;
            String originalCollection = originalCollectionName;
            // A missing scope means the default scope and collection; the check in the caller
            // guarantees the collection is missing too.
            if (originalScopeName == null) {
                // if it was null in original, then it will be default
                originalScope = "_default";
                originalCollection = "_default";
            }
            // check whether we mapped the whole scope
            String destinationScope = scopesMapping.get(originalScope);
            if (destinationScope != null) {
                // we have entire scope mapping, move on
                targetScope = destinationScope;
                targetCollection = originalCollection;
            } else {
                // we did not map the entire scope. So, do we have the scope in the collectionsMapping?
                Map<String, Pair<String, String>> scopeCollections = collectionsMapping.get(originalScope);
                if (scopeCollections != null) {
                    // our scope is in the mapping, does it have our collection?
                    Pair<String, String> destinationScopeCollection = scopeCollections.get(originalCollection);
                    if (destinationScopeCollection != null) {
                        // remapping needed, target scope and collection
                        targetScope = destinationScopeCollection.first;
                        targetCollection = destinationScopeCollection.second;
                    }
                }
            }
        }

        /*
         * Generate a create statement for the dataverse. This call will ensure the statements do not have the
         * dataverse creation statement replicated
         */
        generateDataverseDDL(appender, dataverse, true, version, dataversesCreated);

        // disconnect the dataset's link before dropping and recreating the dataset
        temp.setLength(0);
        // The enclosed dataverse-qualified link name serves both as the set key and as the text of
        // the DISCONNECT LINK statement.
        String qualifiedLinkName = SqlppStatementUtil.enclose(temp, dataverse, linkName).toString();
        // only disconnect once per request
        boolean disconnectLink = disconnectedLinks.add(qualifiedLinkName);
        if (disconnectLink) {
            getDisconnectLinkStatement(appender, qualifiedLinkName, version);
        }
        SqlppStatementUtil.getDropDatasetStatement(appender, dataverse, originalDatasetName, true, version);

        // CREATE DATASET statements
        temp.setLength(0); // reuse temp here
        getWithInfo(temp, dataset, version);
        int createStart = appender.length();
        appender.append("CREATE DATASET ");
        SqlppStatementUtil.enclose(appender, dataverse, originalDatasetName).append(temp).append(" ON ");
        SqlppStatementUtil.enclose(appender, targetBucket);
        // With no scope and no remap, the ON clause names only the bucket; a remapped default
        // dataset gets the mapped scope with collection _default.
        if (targetScope != null) {
            appender.append('.');
            SqlppStatementUtil.enclose(appender, targetScope).append('.');
            SqlppStatementUtil.enclose(appender, targetCollection);
        }
        // If there was a WHERE clause, then the value is present. Otherwise, it is null
        JsonNode where = dataset.get("Filter");
        if (where != null) {
            appender.append(" WHERE ").append(getText(where, null));
        }
        appender.append(';');
        // The text from createStart must parse as exactly one statement. A filter holding ';' and
        // further text gives more than one statement, and text that fails to parse gives false,
        // and both abort with a "Filter" message.
        if (where != null && !isOneStatement(appender.substring(createStart))) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, String.format(MSG, "Filter"));
        }
        // generate indices' DDLs
        for (int k = 0; k < indices.size(); k++) {
            generateIndexDDL(appender, dataverse, originalDatasetName, indices.get(k), version, temp);
        }
    }

    /**
     * Each index is dropped, then recreated. An empty SearchKey array with no SearchKeyType gives
     * a primary index. Otherwise IndexStructure must name a DatasetConfig.IndexType constant;
     * Enum.valueOf throws IllegalArgumentException for any other text, and constants other than
     * BTREE and ARRAY are rejected with BACKUP_ERROR.
     */
    private static void generateIndexDDL(StringBuilder ddlStatements, DataverseName dataverse, String dataset,
            JsonNode index, int version, StringBuilder fields) throws AnalyticsAlgebricksException {
        String indexName = getText(index, "IndexName");
        JsonNode searchKeys = index.get("SearchKey");
        JsonNode searchKeyTypes = index.get("SearchKeyType");
        SqlppStatementUtil.getDropIndexStatement(ddlStatements, dataverse, dataset, indexName, true, version);
        if (isArray(searchKeys) && searchKeys.size() == 0 && searchKeyTypes == null) {
            SqlppStatementUtil.getCreatePrimaryIndexStatement(ddlStatements, dataverse, dataset, indexName, version);
        } else {
            String indexTypeStr = getText(index, "IndexStructure");
            DatasetConfig.IndexType indexType = DatasetConfig.IndexType.valueOf(indexTypeStr);
            // append index fields
            fields.setLength(0); // reset sb
            fields.append('(');
            // Example: SearchKey [["a","b"],["c"]] with SearchKeyType ["string","int"] gives
            // (a.b:string,c:int), each name part enclosed by SqlppStatementUtil.
            if (indexType == DatasetConfig.IndexType.BTREE) {
                getFields(fields, searchKeys, searchKeyTypes);
            } else if (indexType == DatasetConfig.IndexType.ARRAY) {
                JsonNode searchKeyElements = index.get("SearchKeyElements");
                getArrayIndexFields(fields, searchKeyElements, searchKeyTypes);
            } else {
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, indexName + " index is invalid");
            }
            fields.append(')');
            // append exclude unknown
            JsonNode excludeUnknownKey = index.get("ExcludeUnknownKey");
            // Only a JSON boolean sets a value; a missing or non-boolean ExcludeUnknownKey gives
            // an empty OptionalBoolean.
            OptionalBoolean excludeUnknown = OptionalBoolean
                    .ofNullable(excludeUnknownKey != null && excludeUnknownKey.isBoolean()
                            ? Boolean.valueOf(excludeUnknownKey.asBoolean()) : null);

            // cast info
            boolean castDefaultNull = false;
            String dateTimeFmt = null;
            String dateFmt = null;
            String timeFmt = null;
            JsonNode castRec = index.get("Cast");
            // castDefaultNull is true only when Default is present and is JSON null. DataFormat
            // positions 0, 1 and 2 hold the datetime, date and time formats, and a missing or null
            // entry leaves that format null.
            if (castRec != null) {
                JsonNode defaultVal = castRec.get("Default");
                JsonNode dataFormatArray = castRec.get("DataFormat");
                castDefaultNull = defaultVal != null && defaultVal.isNull();
                if (dataFormatArray != null) {
                    JsonNode dateTimeVal = dataFormatArray.get(0);
                    JsonNode dateVal = dataFormatArray.get(1);
                    JsonNode timeVal = dataFormatArray.get(2);
                    dateTimeFmt = dateTimeVal == null || dateTimeVal.isNull() ? null : dateTimeVal.asText();
                    dateFmt = dateVal == null || dateVal.isNull() ? null : dateVal.asText();
                    timeFmt = timeVal == null || timeVal.isNull() ? null : timeVal.asText();
                }
            }
            SqlppStatementUtil.getCreateIndexStatement(ddlStatements, dataverse, dataset, indexName, fields.toString(),
                    excludeUnknown, castDefaultNull, dateTimeFmt, dateFmt, timeFmt, version);
        }
    }

    /**
     * Synonym and target object names are each qualified by their own dataverse, parsed from
     * canonical form, so a synonym may point into another dataverse.
     */
    private static void generateSynonymDDL(StringBuilder ddlStatements, JsonNode synonyms, int version)
            throws AlgebricksException {
        // iterate over the synonyms and build the statements
        for (int k = 0; k < synonyms.size(); k++) {
            JsonNode syn = synonyms.get(k);

            // create the statement
            String synName = getText(syn, "SynonymName");
            DataverseName synDataverse = DataverseName.createFromCanonicalForm(getText(syn, "DataverseName"));
            String objName = getText(syn, "ObjectName");
            DataverseName objDataverse = DataverseName.createFromCanonicalForm(getText(syn, "ObjectDataverseName"));
            ddlStatements.append(CREATE_SYN);
            SqlppStatementUtil.enclose(ddlStatements, synDataverse, synName).append(" IF NOT EXISTS ").append(" FOR ");
            SqlppStatementUtil.enclose(ddlStatements, objDataverse, objName).append(';');
        }
    }

    /**
     * searchKeys and searchKeyTypes are parallel arrays read at the same index. Each key is a path
     * array joined with '.', and each type must be non-empty text, or getText fails with an empty
     * message.
     */
    private static void getFields(StringBuilder appender, JsonNode searchKeys, JsonNode searchKeyTypes)
            throws AnalyticsAlgebricksException {
        for (int i = 0; i < searchKeys.size(); i++) {
            JsonNode wholeFieldName = searchKeys.get(i);
            appendFieldName(wholeFieldName, appender);
            appender.append(':').append(getText(searchKeyTypes.get(i), null));
            if (i < searchKeys.size() - 1) {
                appender.append(',');
            }
        }
    }

    /**
     * Each element of keys is either a plain path array, written with the first type of its list,
     * or an object with UnnestList and an optional ProjectList. Example:
     * {"UnnestList":[["items"]],"ProjectList":[["price"]]} with types ["double"] gives ( UNNEST
     * items SELECT price:double); without ProjectList it gives ( UNNEST items:double).
     */
    private static void getArrayIndexFields(StringBuilder appender, JsonNode keys, JsonNode keysTypes)
            throws AnalyticsAlgebricksException {
        for (int i = 0; i < keys.size(); i++) {
            JsonNode key = keys.get(i);
            JsonNode keyTypeList = keysTypes.get(i);
            if (key.getNodeType() == JsonNodeType.ARRAY) {
                appendFieldName(key.get(0), appender);
                appender.append(':').append(getText(keyTypeList.get(0), null));
            } else {
                // unnest/project element
                JsonNode unnestList = key.get("UnnestList");
                JsonNode projectList = key.get("ProjectList");
                appender.append('(');
                for (int u = 0; u < unnestList.size(); u++) {
                    appender.append(UNNEST);
                    appendFieldName(unnestList.get(u), appender);
                }
                if (projectList == null) {
                    appender.append(':').append(getText(keyTypeList.get(0), null));
                } else {
                    appender.append(SELECT);
                    getFields(appender, projectList, keyTypeList);
                }
                appender.append(')');
            }
            if (i < keys.size() - 1) {
                appender.append(',');
            }
        }
    }

    /**
     * Each part must be non-empty text; parts are enclosed one at a time, so a part holding a dot
     * stays a single name.
     */
    private static void appendFieldName(JsonNode fieldName, StringBuilder fields) throws AnalyticsAlgebricksException {
        for (int j = 0; j < fieldName.size(); j++) {
            // escape field name if needed:
            SqlppStatementUtil.enclose(fields, getText(fieldName.get(j), null));
            if (j < fieldName.size() - 1) {
                fields.append('.');
            }
        }
    }

    /**
     * A filter is the expression that ends its CREATE DATASET statement, so the statement that holds
     * it must read as that one statement and no other.
     */
    private static boolean isOneStatement(String statement) {
        try {
            // The parser returns one entry per statement it reads; a CompilationException counts
            // as not being one statement.
            return new CBParserFactory().createParser(statement).parse().size() == 1;
        } catch (CompilationException e) {
            return false;
        }
    }

    /**
     * Produces DISCONNECT LINK followed by the already-enclosed name and ';'.
     */
    private static void getDisconnectLinkStatement(StringBuilder appender, String escapedQualifiedLinkName,
            int version) {
        // disconnect link statement
        appender.append(DISCONNECT_LINK).append(escapedQualifiedLinkName).append(';');
    }

    /**
     * Compression is written first, then merge policy, each adding a leading ',' only if something
     * precedes it. When neither is present temp stays empty and CREATE DATASET gets no WITH
     * clause. Otherwise the result has the form  WITH
     * {"storage-block-compression":{"scheme":...},"merge-policy":{...}}  with a trailing space
     * before ON.
     */
    private static void getWithInfo(StringBuilder withInfo, JsonNode dataset, int version)
            throws AnalyticsAlgebricksException {
        getCompression(withInfo, dataset, version);
        getMergePolicy(withInfo, dataset, version);
        if (withInfo.length() > 0) {
            withInfo.insert(0, " WITH {").append("} ");
        }
    }

    /**
     * A compression entry is written only when both BlockLevelStorageCompression and its
     * DatasetCompressionScheme are present.
     */
    private static void getCompression(StringBuilder withInfo, JsonNode dataset, int version)
            throws AnalyticsAlgebricksException {
        JsonNode compressionField = dataset.get("BlockLevelStorageCompression");
        if (compressionField != null) {
            JsonNode compressionScheme = compressionField.get("DatasetCompressionScheme");
            if (compressionScheme != null) {
                if (withInfo.length() > 0) {
                    withInfo.append(',');
                }
                SqlppStatementUtil.quote(withInfo, "storage-block-compression").append(':').append('{');

                SqlppStatementUtil.quote(withInfo, "scheme").append(':');
                SqlppStatementUtil.quote(withInfo, getText(compressionScheme, null));
                withInfo.append('}');
            }
        }
    }

    /**
     * The policy name is always written. Parameters are added only when CompactionPolicyProperties
     * is a non-empty array. With properties, no-merge keeps just its name and a name outside the
     * known set is rejected; without properties any name passes through unchecked.
     */
    private static void getMergePolicy(StringBuilder withInfo, JsonNode dataset, int version)
            throws AnalyticsAlgebricksException {
        JsonNode compactionPolicy = dataset.get("CompactionPolicy");
        if (compactionPolicy != null) {
            if (withInfo.length() > 0) {
                withInfo.append(',');
            }
            SqlppStatementUtil.quote(withInfo, "merge-policy").append(':').append('{');
            String policyName = getText(compactionPolicy, null);
            SqlppStatementUtil.quote(withInfo, "name").append(':');
            SqlppStatementUtil.quote(withInfo, policyName);
            JsonNode policyProperties = dataset.get("CompactionPolicyProperties");
            if (isArray(policyProperties) && policyProperties.size() > 0) {
                if (policyName.equalsIgnoreCase("concurrent")) {
                    getProperties(withInfo, policyProperties, ConcurrentMergePolicyFactory.PROPERTIES_NAMES);
                } else if (policyName.equalsIgnoreCase("prefix") || policyName.equalsIgnoreCase("correlated-prefix")) {
                    getProperties(withInfo, policyProperties, PrefixMergePolicyFactory.PROPERTIES_NAMES);
                } else if (policyName.equalsIgnoreCase("constant")) {
                    getProperties(withInfo, policyProperties, ConstantMergePolicyFactory.PROPERTIES_NAMES);
                } else if (!policyName.equalsIgnoreCase("no-merge")) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, policyName + " is unknown");
                }
            }
            withInfo.append('}');
        }
    }

    /**
     * Starts with ',' to follow the "name" entry. Only property names in the allowed set are
     * copied, and their values, numbers only, are appended unquoted. The trailing comma is trimmed. When nothing
     * matches, the result is "parameters":{}.
     */
    private static void getProperties(StringBuilder withInfo, JsonNode policyProperties, Set<String> properties)
            throws AnalyticsAlgebricksException {
        withInfo.append(',');
        SqlppStatementUtil.quote(withInfo, "parameters").append(':').append('{');
        for (int i = 0; i < policyProperties.size(); i++) {
            JsonNode parameter = policyProperties.get(i);
            String propertyName = getText(parameter.get("Name"), null);
            if (properties.contains(propertyName)) {
                String propertyValue = getText(parameter.get("Value"), null);
                try {
                    // The parse only checks that the value is numeric; the original text is what
                    // gets appended.
                    Double.parseDouble(propertyValue);
                } catch (NumberFormatException e) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, propertyName + " is invalid");
                }
                SqlppStatementUtil.quote(withInfo, propertyName).append(':').append(propertyValue).append(',');
            }
        }
        // Removes the comma after the last copied property; when none matched, the char is the '{'
        // and nothing is removed.
        if (withInfo.charAt(withInfo.length() - 1) == ',') {
            withInfo.deleteCharAt(withInfo.length() - 1);
        }
        withInfo.append('}');
    }

    /**
     * A null fieldName reads containingNode itself. A missing node, a non-text node (Jackson's
     * textValue returns null for those), or empty text raises BACKUP_ERROR, naming the field when
     * one was given and with an empty message otherwise.
     */
    private static String getText(JsonNode containingNode, String fieldName) throws AnalyticsAlgebricksException {
        if (containingNode != null) {
            JsonNode valueNode = fieldName == null ? containingNode : containingNode.get(fieldName);
            String stringValue = valueNode == null ? null : valueNode.textValue();
            if (stringValue != null && !stringValue.isEmpty()) {
                return stringValue;
            }
        }
        String fieldMissingInvalid = fieldName == null ? "" : String.format(MSG, fieldName);
        throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, fieldMissingInvalid);
    }

    /**
     * Returns null for a missing container, a missing field or empty text, where getText would
     * throw.
     */
    private static String getOptionalText(JsonNode containingNode, String fieldName) {
        if (containingNode != null) {
            JsonNode valueNode = containingNode.get(fieldName);
            String stringValue;
            if (valueNode != null && !(stringValue = valueNode.textValue()).isEmpty()) {
                return stringValue;
            }
        }
        return null;
    }

    /**
     * Null-safe, so a missing field counts as not an array.
     */
    public static boolean isArray(JsonNode jsonNode) {
        return jsonNode != null && jsonNode.getNodeType() == JsonNodeType.ARRAY;
    }

    /**
     * Repeats the Local-link and INTERNAL-type condition of the backup query.
     */
    private static boolean isShadowAtLocalLink(String linkName, String datasetType) {
        return "Local".equals(linkName) && INTERNAL_DATASET_TYPE_STRING.equals(datasetType);
    }

    /**
     * Substituting _default for a missing scope lets an include or exclude entry of _default match
     * datasets that have no scope.
     */
    private static boolean shouldRestore(String scopeName, String collectionName, String link, String datasetType,
            BiPredicate<String, String> restore) {
        String scope = scopeName;
        String collection = collectionName;
        if (scopeName == null) {
            // a missing scope means the default scope and collection
            scope = "_default";
            collection = "_default";
        }
        return isShadowAtLocalLink(link, datasetType) && restore.test(scope, collection);
    }

    /**
     * With neither parameter the filter slot is empty and the whole bucket is read; both together
     * are rejected.
     */
    private static String formatBucketBackupStatement(IServletRequest request, String bucket)
            throws AnalyticsAlgebricksException {
        String include = request.getParameter(INCLUDE);
        String exclude = request.getParameter(EXCLUDE);

        if (include == null && exclude == null) {
            return String.format(BUCKET_BACKUP_STATEMENT, SqlppStatementUtil.quote(bucket), "");
        }

        boolean isInclude;
        String filter;
        if (include != null) {
            if (exclude != null) {
                // both exist use error
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INCLUDE_EXCLUDE_MIX);
            }
            filter = include;
            isInclude = true;
        } else {
            filter = exclude;
            isInclude = false;
        }

        return formatWithFilters(bucket, filter, isInclude);
    }

    /**
     * Example: include s1,s2.c1 gives roughly " AND ((s1 predicate) OR ((s2 predicate) AND ((c1
     * predicate))))"; exclude wraps the same group in NOT. Scopes come from a HashMap, so the
     * order of the OR terms is not fixed, and the meaning does not depend on it.
     */
    private static String formatWithFilters(String bucket, String filter, boolean isInclude)
            throws AnalyticsAlgebricksException {
        StringBuilder builder = new StringBuilder(64);
        Map<String, Set<String>> filters = getFilters(filter);
        if (filters.isEmpty()) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INCLUDE_EXCLUDE_MIX);
        }

        // Append the initial filters
        if (isInclude) {
            builder.append(" AND ").append('(');
        } else {
            builder.append(" AND ").append(" NOT ").append('(');
        }

        boolean first = true;
        for (Map.Entry<String, Set<String>> oneFilter : filters.entrySet()) {
            if (first) {
                first = false;
            } else {
                builder.append(" OR ");
            }

            // scopeName.*, scopeName.col1, scopeName.col2, ...
            String scopeName = oneFilter.getKey();
            Set<String> collections = oneFilter.getValue();

            // An empty collection set means the whole scope, so only the scope predicate is
            // written.
            if (collections.isEmpty()) {
                appendPredicate(builder, SCOPE_PREDICATE, DEF_SCOPE_PREDICATE, scopeName, "_default");
                continue;
            }

            builder.append('(');
            appendPredicate(builder, SCOPE_PREDICATE, DEF_SCOPE_PREDICATE, scopeName, "_default");

            builder.append(" AND ");
            builder.append('(');
            boolean firstCollection = true;
            for (String collectionName : collections) {
                if (firstCollection) {
                    firstCollection = false;
                } else {
                    builder.append(" OR ");
                }
                appendPredicate(builder, COL_PREDICATE, DEF_COL_PREDICATE, collectionName, "_default");
            }
            builder.append(')');

            builder.append(')');
        }
        builder.append(')');

        return String.format(BUCKET_BACKUP_STATEMENT, SqlppStatementUtil.quote(bucket), builder);
    }

    /**
     * A name equal to _default uses the default form, which also matches metadata without the
     * column. Other names are quoted as string literals.
     */
    private static void appendPredicate(StringBuilder builder, String predicate, String defaultPredicate, String name,
            String defaultName) {
        if (name.equals(defaultName)) {
            builder.append(defaultPredicate);
        } else {
            // the name comes from the request, so it is quoted as a string literal
            builder.append("(").append(predicate).append("=");
            SqlppStatementUtil.quote(builder, name).append(")");
        }
    }

    /**
     * The remap parameter is a comma-separated list of source:target pairs. A source scope maps to
     * a target scope with no dot; a source scope.collection maps to a target scope.collection.
     * Returns the whole-scope map and a map from source scope to source collection to the target
     * pair; with no parameter both maps are empty.
     */
    private static Pair<Map<String, String>, Map<String, Map<String, Pair<String, String>>>>
            getMapping(IServletRequest request) throws AnalyticsAlgebricksException {
        String remap = request.getParameter(REMAP);
        if (remap == null) {
            return new Pair<>(Collections.emptyMap(), Collections.emptyMap());
        }

        String[] remapSplits = remap.split(",");
        Map<String, String> scopesMapping = new HashMap<>();
        Map<String, Map<String, Pair<String, String>>> collectionsMapping = new HashMap<>();
        for (String oneRemap : remapSplits) {
            // Exactly one ':' per pair; for example a:b:c splits into three parts and is rejected.
            String[] sourceToTarget = oneRemap.split(":");
            if (sourceToTarget.length != 2) {
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INVALID_REMAP);
            }
            String source = sourceToTarget[0];
            String target = sourceToTarget[1];

            // either scopeName or scopeName.collection
            String[] sourceScopeCollection = source.split("\\.");
            // The overlap checks run in both directions: a whole-scope remap fails if the scope
            // already has collection remaps, and a collection remap fails if its scope is already
            // remapped whole.
            if (sourceScopeCollection.length == 1) {
                if (scopesMapping.containsKey(source)) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_REMAP);
                } else if (collectionsMapping.containsKey(source)) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_REMAP);
                }
                // scope mapping -> targetScope should not contain .
                if (target.contains(".")) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INVALID_REMAP);
                }
                scopesMapping.put(source, target);
            } else if (sourceScopeCollection.length == 2) {
                // scope and collection mapping -> both target scope and collection should be specified
                String sourceScope = sourceScopeCollection[0];
                if (scopesMapping.containsKey(sourceScope)) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_REMAP);
                }
                String[] targetScopeCollection = target.split("\\.");
                if (targetScopeCollection.length != 2) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INVALID_REMAP);
                }
                // Creates the nested map on first use of a source scope; a repeated source
                // collection is then caught as an overlap.
                Map<String, Pair<String, String>> collectionsMap =
                        collectionsMapping.computeIfAbsent(sourceScope, key -> new HashMap<>());
                String sourceCollection = sourceScopeCollection[1];
                if (collectionsMap.containsKey(sourceCollection)) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_REMAP);
                }
                String targetScope = targetScopeCollection[0];
                String targetCollection = targetScopeCollection[1];
                collectionsMap.put(sourceCollection, new Pair<>(targetScope, targetCollection));
            } else {
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INVALID_REMAP);
            }
        }
        return new Pair<>(scopesMapping, collectionsMapping);
    }

    /**
     * Uses the same include or exclude parameter as the backup query. The returned predicate takes
     * a scope and collection, with _default already substituted for a missing scope. With include,
     * a dataset passes when its scope is listed whole or its collection is listed; with exclude,
     * exactly those datasets fail; with neither, all pass.
     */
    private static BiPredicate<String, String> getRestorePredicate(IServletRequest request)
            throws AnalyticsAlgebricksException {
        String include = request.getParameter(INCLUDE);
        String exclude = request.getParameter(EXCLUDE);
        if (include != null && exclude != null) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INCLUDE_EXCLUDE_MIX);
        }

        String filter = null;
        if (include != null) {
            filter = include;
        } else if (exclude != null) {
            filter = exclude;
        }
        BiPredicate<String, String> shouldRestore;
        if (filter == null) {
            // we want to restore everything
            shouldRestore = (scope, collection) -> true;
        } else {
            Map<String, Set<String>> scopeCollectionsFilters = getFilters(filter);
            if (include != null) {
                shouldRestore = (scope, collection) -> {
                    Set<String> inclusion = scopeCollectionsFilters.get(scope);
                    return inclusion != null && (inclusion.isEmpty() || inclusion.contains(collection));
                };
            } else {
                // restore all except those specified
                shouldRestore = (scope, collection) -> {
                    Set<String> exclusion = scopeCollectionsFilters.get(scope);
                    boolean excluded = exclusion != null && (exclusion.isEmpty() || exclusion.contains(collection));
                    return !excluded;
                };
            }
        }
        return shouldRestore;
    }

    /**
     * Builds a map from scope to an empty set, meaning the whole scope, or to the listed
     * collections. Example: s1,s2.c1,s2.c2 gives {s1: {}, s2: {c1, c2}}. Listing a scope twice,
     * listing a scope together with one of its collections in either order, or repeating a
     * collection raises an overlap error; an entry with two or more dots is invalid.
     */
    private static Map<String, Set<String>> getFilters(String filter) throws AnalyticsAlgebricksException {
        Map<String, Set<String>> scopeCollectionsFilters = new HashMap<>();
        String[] filtersSplits = filter.split(",");
        for (String oneFilter : filtersSplits) {
            // either scopeName or scopeName.collection
            String[] scopeCollection = oneFilter.split("\\.");
            if (scopeCollection.length == 1) {
                String scope = scopeCollection[0];
                // put returns the previous value, so an existing entry, whole-scope or not,
                // signals overlap.
                Set<String> existing = scopeCollectionsFilters.put(scope, Collections.emptySet());
                // overlapping filter
                if (existing != null) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_FILTER);
                }
            } else if (scopeCollection.length == 2) {
                String scope = scopeCollection[0];
                Set<String> collections = scopeCollectionsFilters.get(scope);
                // The empty set marks a whole-scope entry, so adding a collection of that scope
                // overlaps.
                if (collections != null && collections.isEmpty()) {
                    // entire scope is included/excluded. Overlapping filter
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_FILTER);
                } else if (collections == null) {
                    collections = new HashSet<>();
                    scopeCollectionsFilters.put(scope, collections);
                }
                String collection = scopeCollection[1];
                boolean newCollection = collections.add(collection);
                // collection exists. Overlapping filter
                if (!newCollection) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_FILTER);
                }
            } else {
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INVALID_FILTER);
            }
        }
        return scopeCollectionsFilters;
    }
}
