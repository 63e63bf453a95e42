/*
 * Builds the SQL++ metadata queries that back up an analytics bucket's dataverses, datasets and
 * indexes, plus the dataverses and synonyms outside any bucket, and turns the JSON rows those
 * queries return back into a chain of DDL statements for restore. The include and exclude request
 * parameters narrow the scopes and collections twice: as an extra WHERE predicate in the bucket
 * backup query, and as a predicate applied to each dataset on restore. The remap parameter moves
 * restored datasets to other scopes or collections. For each restored dataset the output holds, in
 * order, a create for its dataverse (once per dataverse), a link disconnect (once per link), a
 * drop and create for the dataset, then a drop and create for each index. A bucket restore shares
 * the sets of created dataverses and disconnected links, plus the first-bucket and remap holders,
 * across all rows of one call.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.lang.parser.CBParserFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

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
 * Generates backup/restore statements
 */
public final class BackupUtil {
    // json field names of the backup query results
    private static final String DATAVERSE = "dataverse";
    /**
     * DATASETS, DATASET and INDICES match the aliases in BUCKET_BACKUP_STATEMENT; SYNONYMS matches
     * the alias in GLOBAL_BACKUP_STATEMENT.
     */
    private static final String DATASETS = "datasets";
    private static final String DATASET = "dataset";
    private static final String INDICES = "indices";
    private static final String SYNONYMS = "synonyms";

    // constants being used in statement generation
    private static final String DISCONNECT_LINK = "DISCONNECT LINK ";
    /**
     * Paired with IF NOT EXISTS in generateSynonymDDL, so synonyms get no drop statement before
     * their create, unlike datasets and indexes.
     */
    private static final String CREATE_SYN = "CREATE ANALYTICS SYNONYM ";

    /**
     * Filled with the field name, so a missing filter gives the message "Filter" is missing or
     * invalid, with the name in quotes.
     */
    private static final String MSG = "\"%s\" is missing or invalid";

    // Include/Exclude constants
    private static final String OVERLAPPING_REMAP = "overlapping remap";
    private static final String INVALID_REMAP = "invalid remap";
    private static final String OVERLAPPING_FILTER = "overlapping filter";
    private static final String INVALID_FILTER = "invalid filter";
    /**
     * Also raised by formatWithFilters when the filter parses to no entries, for example an
     * include value of "," which String.split turns into an empty array.
     */
    private static final String INCLUDE_EXCLUDE_MIX = "cannot specify include and exclude at the same time";
    /**
     * Names of the request parameters read by formatBucketBackupStatement, getRestorePredicate and
     * getMapping.
     */
    private static final String INCLUDE = "include";
    private static final String EXCLUDE = "exclude";
    private static final String REMAP = "remap";

    /**
     * Compared with the dataset's DatasetType text in isShadowAtLocalLink, the same INTERNAL value
     * the bucket query filters on.
     */
    private static final String INTERNAL_DATASET_TYPE_STRING = DatasetConfig.DatasetType.INTERNAL.toString();

    /**
     * Each non-default predicate is completed by appendPredicate with ="name". The DEF_ variants
     * also match rows where the field is absent, so a dataset with no scope or collection counts
     * as _default, the same rule shouldRestore applies on restore.
     */
    private static final String SCOPE_PREDICATE = "ds.ScopeName IS KNOWN AND ds.ScopeName";
    private static final String COL_PREDICATE = "ds.CollectionName IS KNOWN AND ds.CollectionName";
    private static final String DEF_SCOPE_PREDICATE = "(ds.ScopeName IS UNKNOWN OR ds.ScopeName=\"_default\")";
    private static final String DEF_COL_PREDICATE =
            "(ds.CollectionName IS UNKNOWN OR ds.CollectionName=\"_default\")";

    // Bucket query string
    private static final String BUCKET_BACKUP_STATEMENT =
            "SET `compiler.min.memory.allocation` \"false\";" + "FROM Metadata.`Dataverse` dv "
                    + "WHERE dv.DataverseName <> \"Metadata\" " + "AND dv.PendingOp = 0 "
                    + "SELECT dv AS `dataverse`, "
                    + "(FROM Metadata.`Dataset` ds WHERE ds.DataverseName = dv.DataverseName " + "AND ds.PendingOp = 0 "
                    + "AND ds.BucketName = %s AND ds.LinkName = \"Local\" "
                    + "AND ds.DatasetType = \"INTERNAL\" %s "
                    + "SELECT ds AS `dataset`, (FROM Metadata.`Index` idx WHERE idx.DataverseName = ds.DataverseName "
                    + "AND idx.DatasetName = ds.DatasetName " + "AND idx.PendingOp = 0 "
                    + "AND idx.IsPrimary = false SELECT VALUE idx) AS `indices`) AS `datasets`";

    // Global query string
    private static final String GLOBAL_BACKUP_STATEMENT = "SET `compiler.min.memory.allocation` " + "\"false\";"
            + "FROM Metadata.`Dataverse` dv " + "WHERE dv.DataverseName <> \"Metadata\" " + "AND dv.PendingOp = 0 "
            + "SELECT dv AS `dataverse`, (FROM Metadata.`Synonym` syn WHERE syn.DataverseName = dv.DataverseName "
            + "SELECT VALUE syn) AS `synonyms`";

    private BackupUtil() {
    }

    /**
     * The bucket name is quoted into the query, and any include or exclude filter becomes an extra
     * clause on the Dataset subquery.
     */
    public static String getBucketEntitiesBackupStatement(IServletRequest request, String bucket)
            throws AnalyticsAlgebricksException {
        return formatBucketBackupStatement(request, bucket);
    }

    /**
     * The global query has no placeholders, so it is returned as is; each result row pairs a
     * non-Metadata dataverse with the array of its synonyms, the shape
     * buildGlobalEntitiesRestoreStatements reads.
     */
    public static String getGlobalEntitiesBackupStatement() {
        return GLOBAL_BACKUP_STATEMENT;
    }

    /**
     * Expects resultsNode to be the array of dataverse rows produced by BUCKET_BACKUP_STATEMENT;
     * inputBucket is the bucket the datasets are recreated on, which may differ from the one in
     * the backup.
     */
    public static String buildBucketEntitiesRestoreStatements(IServletRequest request, JsonNode resultsNode, int version,
            String inputBucket) throws AlgebricksException {
        // The include, exclude and remap parameters are parsed before any row is read, so a bad
        // parameter fails the call before any DDL is produced.
        BiPredicate<String, String> shouldRestore = getRestorePredicate(request);
        Pair<Map<String, String>, Map<String, Map<String, Pair<String, String>>>> mapping = getMapping(request);
        Map<String, String> scopesMapping = mapping.first;
        Map<String, Map<String, Pair<String, String>>> collectionsMapping = mapping.second;
        // All DDL is appended to this one builder as semicolon-terminated statements, and the
        // concatenation is returned.
        StringBuilder ddlStatements = new StringBuilder(256);

        // Scratch buffer reused for qualified link names, WITH clauses and index field lists; each
        // user clears it before writing.
        final StringBuilder tempBuilder = new StringBuilder(32);
        // Shared across all dataverse rows, so each qualified link is disconnected once per
        // restore even when many datasets use it.
        Set<String> disconnectedLinks = new HashSet<>();
        Set<DataverseName> dataversesCreated = new HashSet<>();
        // Both holders start null and are set by the first dataset seen anywhere in the results,
        // then hold for the rest of the call; if no dataset is present they stay null.
        MutableObject firstBucket = new MutableObject(null);
        MutableObject bucketRemap = new MutableObject(null);

        for (int i = 0; i < resultsNode.size(); i++) {
            JsonNode dataverseInfo = resultsNode.get(i);
            // validate dataverse
            JsonNode dataverse = validateField(dataverseInfo.get(DATAVERSE), DATAVERSE, Objects::isNull);
            // validate datasets
            JsonNode dataverseDatasets = validateField(dataverseInfo.get(DATASETS), DATASETS, Objects::isNull);

            // getText rejects a missing, non-text or empty DataverseName with BACKUP_ERROR before
            // the canonical form is parsed.
            DataverseName dataverseName = DataverseName.createFromCanonicalForm(getText(dataverse, "DataverseName"));
            // generate datasets and indices
            generateDatasetsAndIndicesDDLs(ddlStatements, dataverseName, dataverseDatasets, disconnectedLinks,
                    dataversesCreated, inputBucket, version, tempBuilder, scopesMapping, collectionsMapping,
                    shouldRestore, firstBucket, bucketRemap);
        }
        // Rows with an empty datasets array add nothing, so their dataverse is not created by a
        // bucket restore.
        return ddlStatements.toString();
    }

    /**
     * Unlike the bucket restore, this creates every listed dataverse, even one without synonyms,
     * and applies no include, exclude or remap filtering.
     */
    public static String buildGlobalEntitiesRestoreStatements(JsonNode resultsNode, int version)
            throws AlgebricksException {
        StringBuilder ddlStatements = new StringBuilder(256);
        Set<DataverseName> dataversesCreated = new HashSet<>();
        for (int i = 0; i < resultsNode.size(); i++) {
            JsonNode dataverseInfo = resultsNode.get(i);
            // validate dataverse
            JsonNode dataverse = validateField(dataverseInfo.get(DATAVERSE), DATAVERSE, Objects::isNull);
            // validate synonym
            JsonNode synonyms = validateField(dataverseInfo.get(SYNONYMS), SYNONYMS, syn -> !isArray(syn));

            // generate dataverse DDL
            DataverseName dataverseName = DataverseName.createFromCanonicalForm(getText(dataverse, "DataverseName"));
            // Metadata and the default dataverse are skipped inside generateDataverseDDL; the set
            // makes a dataverse listed twice produce only one create.
            generateDataverseDDL(ddlStatements, dataverseName, true, version, dataversesCreated);

            // generate synonyms DDL
            generateSynonymDDL(ddlStatements, synonyms, version);
        }
        return ddlStatements.toString();
    }

    /**
     * The validator returns true for an invalid node, the reverse of a usual check:
     * Objects::isNull rejects a missing field, and the synonym check rejects anything that is not
     * an array. A valid node is returned unchanged.
     */
    public static JsonNode validateField(JsonNode jsonNode, String fieldName, Predicate<JsonNode> validator)
            throws AnalyticsAlgebricksException {
        if (validator.test(jsonNode)) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, String.format(MSG, fieldName));
        }
        return jsonNode;
    }

    /**
     * Both shown callers pass createDataverse as true. dataversesCreated.add returns false for a
     * dataverse already handled, which keeps the create statement to one per call.
     */
    private static void generateDataverseDDL(StringBuilder ddlStatements, DataverseName dataverseName,
            boolean createDataverse, int version, Set<DataverseName> dataversesCreated) {
        if (createDataverse && !dataverseName.equals(MetadataConstants.METADATA_DATAVERSE_NAME)
                && !dataverseName.equals(MetadataBuiltinEntities.DEFAULT_DATAVERSE_NAME)) {
            boolean addDataverse = dataversesCreated.add(dataverseName);
            if (addDataverse) {
                SqlppStatementUtil.getCreateDataverseStatement(ddlStatements, dataverseName, true, version);
            }
        }
    }

    /**
     * Every dataset is fully validated and checked for bucket consistency before the restore
     * filter runs, so a filtered-out dataset with bad fields still fails the whole restore.
     */
    private static void generateDatasetsAndIndicesDDLs(StringBuilder ddlStatements, DataverseName dataverseName,
            JsonNode datasets, Set<String> disconnectedLinks, Set<DataverseName> dataversesCreated,
            String targetBucket, int version, StringBuilder tempBuilder, Map<String, String> scopesMapping,
            Map<String, Map<String, Pair<String, String>>> collectionsMapping,
            BiPredicate<String, String> shouldRestore, Mutable<String> firstBucket, Mutable<Boolean> bucketRemap)
            throws AnalyticsAlgebricksException {
        for (int j = 0; j < datasets.size(); j++) {
            JsonNode datasetInfo = datasets.get(j);
            // validate dataset
            JsonNode dataset = validateField(datasetInfo.get(DATASET), DATASET, Objects::isNull);
            // validate indices
            JsonNode indices = validateField(datasetInfo.get(INDICES), INDICES, Objects::isNull);

            // generate dataset DDL
            String bucketName = getText(dataset, "BucketName");

            // Scope and collection must be both present or both absent; a dataset with only one of
            // them fails with BACKUP_ERROR and an empty message.
            String scopeName = getOptionalText(dataset, "ScopeName");
            String collectionName = getOptionalText(dataset, "CollectionName");
            if ((scopeName == null && collectionName != null) || (scopeName != null && collectionName == null)) {
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, "");
            }
            String datasetName = getText(dataset, "DatasetName");
            String linkName = getText(dataset, "LinkName");
            String datasetType = getText(dataset, "DatasetType");
            // All datasets in one restore must come from one bucket: rows from bucket a followed
            // by bucket b fail on the first b dataset.
            if (firstBucket.getValue() == null) {
                firstBucket.setValue(bucketName);
            } else if (!bucketName.equals(firstBucket.getValue())) {
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, "");
            }
            // Decided once from the first dataset; since all datasets share that bucket, one
            // comparison covers them all. Restoring bucket travel into travel gives false, and
            // into travel2 gives true.
            if (bucketRemap.getValue() == null) {
                bucketRemap.setValue(!targetBucket.equals(bucketName));
            }
            // Only INTERNAL datasets on the Local link that pass the include or exclude predicate
            // are written out.
            if (shouldRestore(scopeName, collectionName, linkName, datasetType, shouldRestore)) {
                appendDatasetAndIndices(ddlStatements, dataverseName, dataset, indices, targetBucket, scopeName,
                        collectionName, datasetName, disconnectedLinks, dataversesCreated, version, tempBuilder,
                        scopesMapping, collectionsMapping, bucketRemap);
            }
        }
    }

    /**
     * Writes the DDL for one dataset. The dataset keeps its original name and dataverse; only the
     * bucket, scope and collection after ON can change.
     */
    private static void appendDatasetAndIndices(StringBuilder appender, DataverseName dataverse, JsonNode dataset,
            JsonNode indices, String targetBucket, String originalScopeName, String originalCollectionName,
            String originalDatasetName, Set<String> disconnectedLinks, Set<DataverseName> dataversesCreated,
            int version, StringBuilder temp, Map<String, String> scopesMapping,
            Map<String, Map<String, Pair<String, String>>> collectionsMapping, Mutable<Boolean> bucketRemap)
            throws AnalyticsAlgebricksException {
        String linkName = getText(dataset, "LinkName");
        String targetScope = originalScopeName;
        String targetCollection = originalCollectionName;

        // Scope and collection remapping applies only when the target bucket equals the backup
        // bucket; when restoring into another bucket the original scope and collection are kept
        // and remap is ignored.
        if (!bucketRemap.getValue()) {
            String originalScope = originalScopeName;
            String originalCollection = originalCollectionName;
            // A dataset with no scope is looked up as _default._default. For example, remap
            // "_default:s1" places it on bucket.s1._default, and since targetScope is then set,
            // the ON clause gains a scope and collection it did not have.
            if (originalScopeName == null) {
                originalScope = "_default";
                originalCollection = "_default";
            }
            // A whole-scope mapping keeps the collection name. getMapping refuses to hold both a
            // scope mapping and collection mappings for the same source scope, so at most one of
            // these branches can match.
            String destinationScope = scopesMapping.get(originalScope);
            if (destinationScope != null) {
                targetScope = destinationScope;
                targetCollection = originalCollection;
            } else {
                // Collection-level mapping, e.g. remap "s1.c1:s2.c2" sends s1.c1 to s2.c2;
                // collections of s1 with no entry keep their original scope and collection.
                Map<String, Pair<String, String>> scopeCollections = collectionsMapping.get(originalScope);
                if (scopeCollections != null) {
                    Pair<String, String> destinationScopeCollection = scopeCollections.get(originalCollection);
                    if (destinationScopeCollection != null) {
                        targetScope = destinationScopeCollection.first;
                        targetCollection = destinationScopeCollection.second;
                    }
                }
            }
        }

        // The dataverse create comes before the first statement that uses the dataverse.
        generateDataverseDDL(appender, dataverse, true, version, dataversesCreated);
        temp.setLength(0);
        // The enclosed dataverse-qualified link name is the key for disconnectedLinks, so the same
        // link in two dataverses counts as two links.
        String qualifiedLinkName = SqlppStatementUtil.enclose(temp, dataverse, linkName).toString();
        boolean disconnectLink = disconnectedLinks.add(qualifiedLinkName);
        if (disconnectLink) {
            getDisconnectLinkStatement(appender, qualifiedLinkName, version);
        }
        // The dataset is dropped under its original name before being recreated.
        SqlppStatementUtil.getDropDatasetStatement(appender, dataverse, originalDatasetName, true, version);
        temp.setLength(0);
        // temp now holds the WITH clause, or nothing when the dataset has neither compression nor
        // a compaction policy.
        getWithInfo(temp, dataset, version);
        // Marks where the CREATE statement starts, so the filter check below parses only this
        // statement and not the earlier DDL.
        int createStart = appender.length();
        appender.append("CREATE DATASET ");
        SqlppStatementUtil.enclose(appender, dataverse, originalDatasetName).append(temp).append(" ON ");
        SqlppStatementUtil.enclose(appender, targetBucket);
        // Without a scope the dataset is created on the bucket alone; otherwise on
        // bucket.scope.collection.
        if (targetScope != null) {
            appender.append('.');
            SqlppStatementUtil.enclose(appender, targetScope).append('.');
            SqlppStatementUtil.enclose(appender, targetCollection);
        }
        // The backed-up filter text is appended as is after WHERE; getText fails if it is not a
        // non-empty string.
        JsonNode where = dataset.get("Filter");
        if (where != null) {
            appender.append(" WHERE ").append(getText(where, null));
        }
        appender.append(';');
        // Because the filter text is copied verbatim, the CREATE statement is reparsed and must
        // come out as exactly one statement; otherwise the restore fails with a Filter error.
        if (where != null && !isOneStatement(appender.substring(createStart))) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, String.format(MSG, "Filter"));
        }
        // Index DDL follows the dataset create; temp is passed as the scratch buffer, whose WITH
        // text is already copied into appender.
        for (int k = 0; k < indices.size(); k++) {
            generateIndexDDL(appender, dataverse, originalDatasetName, indices.get(k), version, temp);
        }
    }

    /**
     * Drops the index and then recreates it. An empty SearchKey array means a primary index.
     * Otherwise SearchKey and SearchKeyType must be arrays of equal length, or the index is
     * rejected by name.
     */
    private static void generateIndexDDL(StringBuilder ddlStatements, DataverseName dataverse, String dataset,
            JsonNode index, int version, StringBuilder fields) throws AnalyticsAlgebricksException {
        String indexName = getText(index, "IndexName");
        JsonNode searchKeys = index.get("SearchKey");
        JsonNode searchKeyTypes = index.get("SearchKeyType");
        SqlppStatementUtil.getDropIndexStatement(ddlStatements, dataverse, dataset, indexName, true, version);
        if (isArray(searchKeys) && searchKeys.size() == 0) {
            // primary index
            SqlppStatementUtil.getCreatePrimaryIndexStatement(ddlStatements, dataverse, dataset, indexName, version);
        } else if (isArray(searchKeys) && isArray(searchKeyTypes) && searchKeys.size() == searchKeyTypes.size()) {
            // Clears the scratch buffer, then builds the field list, e.g. SearchKey [["a","b"]]
            // with SearchKeyType ["string"] gives (a.b:string) with each name part enclosed.
            fields.setLength(0);
            getFields(fields, searchKeys, searchKeyTypes);
            SqlppStatementUtil.getCreateIndexStatement(ddlStatements, dataverse, dataset, indexName, fields.toString(),
                    OptionalBoolean.empty(), false, null, null, null, version);
        } else {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, indexName + " index is invalid");
        }
    }

    /**
     * Each synonym is created in its own dataverse pointing at an object in ObjectDataverseName;
     * all four fields must be non-empty strings.
     */
    private static void generateSynonymDDL(StringBuilder ddlStatements, JsonNode synonyms, int version)
            throws AlgebricksException {
        for (int k = 0; k < synonyms.size(); k++) {
            JsonNode syn = synonyms.get(k);
            String synName = getText(syn, "SynonymName");
            DataverseName synDataverse = DataverseName.createFromCanonicalForm(getText(syn, "DataverseName"));
            String objName = getText(syn, "ObjectName");
            DataverseName objDataverse =
                    DataverseName.createFromCanonicalForm(getText(syn, "ObjectDataverseName"));
            ddlStatements.append(CREATE_SYN);
            SqlppStatementUtil.enclose(ddlStatements, synDataverse, synName).append(" IF NOT EXISTS ").append(" FOR ");
            SqlppStatementUtil.enclose(ddlStatements, objDataverse, objName).append(';');
        }
    }

    /**
     * Nested field paths are joined with dots and each key gets its type after a colon; keys are
     * separated by commas, with no trailing comma.
     */
    private static void getFields(StringBuilder fields, JsonNode searchKeys, JsonNode searchKeyTypes)
            throws AnalyticsAlgebricksException {
        fields.append('(');
        for (int i = 0; i < searchKeys.size(); i++) {
            JsonNode wholeFieldName = searchKeys.get(i);
            for (int j = 0; j < wholeFieldName.size(); j++) {
                // With a null field name getText reads the element itself, so a non-text or empty
                // path part fails with an empty message.
                SqlppStatementUtil.enclose(fields, getText(wholeFieldName.get(j), null));
                if (j < wholeFieldName.size() - 1) {
                    fields.append('.');
                }
            }
            fields.append(':').append(getText(searchKeyTypes.get(i), null));
            if (i < searchKeys.size() - 1) {
                fields.append(',');
            }
        }
        fields.append(')');
    }

    /**
     * A filter is the expression that ends its CREATE DATASET statement, so the statement that holds
     * it must read as that one statement and no other.
     */
    private static boolean isOneStatement(String statement) {
        // A parse error counts as not being one statement, so malformed filter text is rejected
        // too.
        try {
            return new CBParserFactory().createParser(statement).parse().size() == 1;
        } catch (CompilationException e) {
            return false;
        }
    }

    /**
     * The qualified name is already enclosed by the caller, so it is appended as is.
     */
    private static void getDisconnectLinkStatement(StringBuilder appender, String escapedQualifiedLinkName,
            int version) {
        appender.append(DISCONNECT_LINK).append(escapedQualifiedLinkName).append(';');
    }

    /**
     * Compression is written before the merge policy; each adds a leading comma only when text
     * already precedes it. The braces and WITH are added only if something was written, e.g. WITH
     * {storage-block-compression:{scheme:X}} with names and value quoted.
     */
    private static void getWithInfo(StringBuilder withInfo, JsonNode dataset, int version)
            throws AnalyticsAlgebricksException {
        getCompression(withInfo, dataset, version);
        getMergePolicy(withInfo, dataset, version);
        if (withInfo.length() > 0) {
            withInfo.insert(0, " WITH {").append("} ");
        }
    }

    private static void getCompression(StringBuilder withInfo, JsonNode dataset, int version)
            throws AnalyticsAlgebricksException {
        // No compression entry, or one without a DatasetCompressionScheme, writes nothing.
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
     * The policy name must be non-empty text. Properties are copied only for the concurrent,
     * prefix, correlated-prefix and constant policies. no-merge with properties writes none, and
     * any other name fails, but only when it has a non-empty property array.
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
     * Only property names in the policy factory's known set are copied; others are dropped
     * silently. If none match, the output is ,parameters:{} with the key quoted.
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
                    // The parse only validates; the value text is written unquoted exactly as
                    // stored, so 1e3 passes and is copied as 1e3.
                    Double.parseDouble(propertyValue);
                } catch (NumberFormatException e) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, propertyName + " is invalid");
                }
                SqlppStatementUtil.quote(withInfo, propertyName).append(':').append(propertyValue).append(',');
            }
        }
        // Removes the comma left after the last copied property, so {a:1,b:2,} becomes {a:1,b:2}.
        if (withInfo.charAt(withInfo.length() - 1) == ',') {
            withInfo.deleteCharAt(withInfo.length() - 1);
        }
        withInfo.append('}');
    }

    /**
     * A missing node, a missing field, a non-text value and an empty string all fail the same way.
     * With a null fieldName the node itself is read and the error message is empty.
     */
    private static String getText(JsonNode containingNode, String fieldName) throws AnalyticsAlgebricksException {
        if (containingNode != null) {
            JsonNode valueNode = (fieldName == null) ? containingNode : containingNode.get(fieldName);
            String stringValue = (valueNode == null) ? null : valueNode.textValue();
            if (stringValue != null && !stringValue.isEmpty()) {
                return stringValue;
            }
        }
        String fieldMissingInvalid = (fieldName == null) ? "" : String.format(MSG, fieldName);
        throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, fieldMissingInvalid);
    }

    /**
     * Same lookup as getText, but a missing, non-text or empty value yields null instead of an
     * error.
     */
    private static String getOptionalText(JsonNode containingNode, String fieldName) {
        if (containingNode != null) {
            JsonNode valueNode = containingNode.get(fieldName);
            String stringValue;
            if (valueNode != null && (stringValue = valueNode.textValue()) != null && !stringValue.isEmpty()) {
                return stringValue;
            }
        }
        return null;
    }

    public static boolean isArray(JsonNode jsonNode) {
        return jsonNode != null && jsonNode.getNodeType() == JsonNodeType.ARRAY;
    }

    /**
     * Matches the bucket query, which selects only INTERNAL datasets on the Local link.
     */
    private static boolean isShadowAtLocalLink(String linkName, String datasetType) {
        return "Local".equals(linkName) && INTERNAL_DATASET_TYPE_STRING.equals(datasetType);
    }

    /**
     * A dataset without a scope is tested as scope _default, collection _default, so filters
     * naming _default cover it.
     */
    private static boolean shouldRestore(String scopeName, String collectionName, String link, String datasetType,
            BiPredicate<String, String> restore) {
        String scope = scopeName;
        String collection = collectionName;
        if (scopeName == null) {
            scope = "_default";
            collection = "_default";
        }
        return isShadowAtLocalLink(link, datasetType) && restore.test(scope, collection);
    }

    /**
     * With no filter the second placeholder becomes empty; both parameters at once fail before any
     * query text is built.
     */
    private static String formatBucketBackupStatement(IServletRequest request, String bucket)
            throws AnalyticsAlgebricksException {
        String include = request.getParameter(INCLUDE);
        String exclude = request.getParameter(EXCLUDE);
        if (include == null && exclude == null) {
            return String.format(BUCKET_BACKUP_STATEMENT, SqlppStatementUtil.quote(bucket), "");
        } else {
            String filter;
            boolean isInclude;
            if (include != null) {
                if (exclude != null) {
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
    }

    /**
     * For include "s1,s2.c1" the clause is AND ((scope is s1) OR ((scope is s2) AND ((collection
     * is c1)))); exclude wraps the same clause in NOT. Filter entries come from a HashMap, so the
     * OR order can vary without changing the result.
     */
    private static String formatWithFilters(String bucket, String filter, boolean isInclude)
            throws AnalyticsAlgebricksException {
        StringBuilder builder = new StringBuilder(64);
        Map<String, Set<String>> filters = getFilters(filter);
        if (filters.isEmpty()) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INCLUDE_EXCLUDE_MIX);
        }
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
            String scopeName = oneFilter.getKey();
            Set<String> collections = oneFilter.getValue();

            if (collections.isEmpty()) {
                appendPredicate(builder, SCOPE_PREDICATE, DEF_SCOPE_PREDICATE, scopeName, "_default");
            } else {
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
        }
        builder.append(')');
        // The builder is formatted through %s, which uses its text.
        return String.format(BUCKET_BACKUP_STATEMENT, SqlppStatementUtil.quote(bucket), builder);
    }

    /**
     * The _default name uses the default predicate so rows with no scope or collection also match.
     * Other names are written into a double-quoted literal with backslashes and quotes escaped,
     * e.g. a"b becomes a\"b.
     */
    private static void appendPredicate(StringBuilder builder, String predicate, String defaultPredicate, String name,
            String defaultName) {
        if (name.equals(defaultName)) {
            builder.append(defaultPredicate);
        } else {
            // escape the user supplied name inside the string literal
            builder.append("(").append(predicate).append("=\"")
                    .append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\")");
        }
    }

    /**
     * Parses remap as comma-separated source:target pairs, e.g. "s1:s2,s3.c1:s4.c2". A scope
     * source needs a scope target with no dot; a scope.collection source needs a scope.collection
     * target. Any other number of parts fails as invalid remap.
     */
    private static Pair<Map<String, String>, Map<String, Map<String, Pair<String, String>>>> getMapping(
            IServletRequest request) throws AnalyticsAlgebricksException {
        String remap = request.getParameter(REMAP);
        if (remap == null) {
            return new Pair<>(Collections.emptyMap(), Collections.emptyMap());
        }
        String[] remapSplits = remap.split(",");
        Map<String, String> scopesMapping = new HashMap<>();
        Map<String, Map<String, Pair<String, String>>> collectionsMapping = new HashMap<>();
        for (String oneRemap : remapSplits) {
            String[] sourceToTarget = oneRemap.split(":");
            if (sourceToTarget.length != 2) {
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INVALID_REMAP);
            }
            String source = sourceToTarget[0];
            String target = sourceToTarget[1];
            String[] sourceScopeCollection = source.split("\\.");
            if (sourceScopeCollection.length == 1) {
                // A scope may be remapped once, and not both as a whole and by collection:
                // "s1:s2,s1.c1:s3.c1" fails here or at the check below, whichever order the pairs
                // come in.
                if (scopesMapping.containsKey(source)) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_REMAP);
                }
                if (collectionsMapping.containsKey(source)) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_REMAP);
                }
                if (target.contains(".")) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INVALID_REMAP);
                }
                scopesMapping.put(source, target);
            } else if (sourceScopeCollection.length == 2) {
                String sourceScope = sourceScopeCollection[0];
                if (scopesMapping.containsKey(sourceScope)) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_REMAP);
                }
                String[] targetScopeCollection = target.split("\\.");
                if (targetScopeCollection.length != 2) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, INVALID_REMAP);
                }
                // Collection mappings are grouped by source scope; the same source collection
                // twice is an overlap.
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
     * Include restores only matching scope and collection pairs; exclude restores everything else.
     * An empty collection set means the whole scope. For include "s1,s2.c1": (s1,x) and (s2,c1)
     * are restored, (s2,c2) is not.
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
            // neither include nor exclude is specified. Restore all
            shouldRestore = (scope, collection) -> true;
        } else {
            Map<String, Set<String>> scopeCollectionsFilters = getFilters(filter);
            if (include != null) {
                shouldRestore = (scope, collection) -> {
                    Set<String> inclusion = scopeCollectionsFilters.get(scope);
                    return inclusion != null && (inclusion.isEmpty() || inclusion.contains(collection));
                };
            } else {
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
     * Parses "s1,s2.c1" into s1 mapped to an empty set, meaning the whole scope, and s2 mapped to
     * {c1}. Naming a scope both whole and by collection, in either order, or naming a collection
     * twice fails as overlapping; more than one dot fails as invalid.
     */
    private static Map<String, Set<String>> getFilters(String filter) throws AnalyticsAlgebricksException {
        Map<String, Set<String>> scopeCollectionsFilters = new HashMap<>();
        String[] filtersSplits = filter.split(",");
        for (String oneFilter : filtersSplits) {
            String[] scopeCollection = oneFilter.split("\\.");
            if (scopeCollection.length == 1) {
                String scope = scopeCollection[0];
                // The empty set marks a whole scope; it is never added to, because the collection
                // branch below fails on an empty set before adding and otherwise creates its own
                // HashSet.
                Set<String> existing = scopeCollectionsFilters.put(scope, Collections.emptySet());
                if (existing != null) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_FILTER);
                }
            } else if (scopeCollection.length == 2) {
                String scope = scopeCollection[0];
                Set<String> collections = scopeCollectionsFilters.get(scope);
                if (collections != null && collections.isEmpty()) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, OVERLAPPING_FILTER);
                }
                if (collections == null) {
                    collections = new HashSet<>();
                    scopeCollectionsFilters.put(scope, collections);
                }
                String collection = scopeCollection[1];
                boolean newCollection = collections.add(collection);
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
