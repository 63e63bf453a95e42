/*
 * Builds a SQL++ query that reads dataverse, dataset and non-primary index metadata for one
 * bucket, and turns a JSON backup shaped like that query's result back into DDL text.
 * buildRestoreStatements checks the version and the results array, then walks each dataverse entry
 * and its datasets, appending statements to one shared StringBuilder. For each dataset in the
 * authorized bucket it emits a link disconnect (once per link, tracked in a shared set), a drop, a
 * create with a WITH clause, then a drop and create per index. Bad input raises
 * AnalyticsAlgebricksException with BACKUP_ERROR.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.lang.parser.CBParserFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.lang.sqlpp.util.SqlppStatementUtil;
import org.apache.hyracks.storage.am.lsm.common.impls.ConcurrentMergePolicyFactory;
import org.apache.hyracks.storage.am.lsm.common.impls.ConstantMergePolicyFactory;
import org.apache.hyracks.storage.am.lsm.common.impls.PrefixMergePolicyFactory;

public class BackupUtil {

    public static final int VERSION_NUM = 1;

    // variable names
    private static final String DATAVERSE = "dataverse";
    private static final String DATASETS = "datasets";
    private static final String DATASET = "dataset";
    private static final String INDICES = "indices";
    private static final String DISCONNECT_LINK = "DISCONNECT LINK ";
    /**
     * A String.format pattern; its one %s takes the field name that failed validation.
     */
    private static final String MSG = "\"%s\" is missing or invalid";
    /**
     * Assigned once in the static block below and left holding one %s, which getBackupStatement
     * fills with the bucket.
     */
    private static final String BACKUP_STATEMENT;

    static {
        // variable names
        String dv = "dv";
        String ds = "ds";
        String idx = "idx";

        // metadata identifiers
        String metadata = SqlppStatementUtil.quote("Metadata");
        String dataverse = SqlppStatementUtil.enclose("Metadata", "Dataverse");
        String dataset = SqlppStatementUtil.enclose("Metadata", "Dataset");
        String index = SqlppStatementUtil.enclose("Metadata", "Index");

        // sub-queries aliases
        String asDv = SqlppStatementUtil.enclose(BackupUtil.DATAVERSE);
        String asDatasets = SqlppStatementUtil.enclose(BackupUtil.DATASETS);
        String asDs = SqlppStatementUtil.enclose(BackupUtil.DATASET);
        String asIndices = SqlppStatementUtil.enclose(BackupUtil.INDICES);

        // where conditions and formats
        String dvCondition = MessageFormat.format("{0}.{1} <> {2} AND {0}.PendingOp = 0", dv, "DataverseName",
                metadata);
        // MessageFormat replaces only {n} markers, so the literal %s survives into
        // BACKUP_STATEMENT as the bucket placeholder.
        String dsCondition = MessageFormat.format("{0}.{1} = {2}.{1} AND {0}.PendingOp = 0 AND {0}.BucketName = %s", ds,
                "DataverseName", dv);
        String idxCondition = MessageFormat.format(
                "{0}.{1} = {2}.{1} AND {0}.{3} = {2}.{3} AND {0}.PendingOp = 0 AND {0}.IsPrimary = false", idx,
                "DataverseName", ds, "DatasetName");

        // query formats
        String from = "FROM {0} {1} WHERE {2} SELECT {1} AS {3}, ({4}) AS {5}";
        // SELECT VALUE makes indices a plain array of index records, while the outer from pattern
        // builds objects with two named fields.
        String fromIdx = "FROM {0} {1} WHERE {2} SELECT VALUE {1}";

        // indices query
        String fromIndex = MessageFormat.format(fromIdx, index, idx, idxCondition);

        // dataset query
        String fromDataset = MessageFormat.format(from, dataset, ds, dsCondition, asDs, fromIndex, asIndices);

        // Create the backup query
        BACKUP_STATEMENT = MessageFormat.format(from, dataverse, dv, dvCondition, asDv, fromDataset, asDatasets);
    }

    private BackupUtil() {
    }

    /**
     * Only the dataset filter holds %s, so every non-Metadata dataverse is still returned, but its
     * datasets array lists only that bucket's datasets.
     */
    public static String getBackupStatement(String bucket) {
        return String.format(BACKUP_STATEMENT, SqlppStatementUtil.quote(bucket));
    }

    /**
     * Expects an int "version" and an array under backupInfoField whose elements hold "dataverse"
     * and "datasets". Datasets whose BucketName differs from authorizedBucket are skipped with
     * their indices, and an empty results array yields an empty string.
     */
    public static String buildRestoreStatements(JsonNode backupJson, String backupInfoField, String authorizedBucket)
            throws AnalyticsAlgebricksException {
        // Version field
        JsonNode versionNode = validateField(backupJson.get("version"), "version", n -> n == null || !n.isInt());

        // backup info field
        JsonNode resultsNode =
                validateField(backupJson.get(backupInfoField), backupInfoField, resultsField -> !isArray(resultsField));

        // Create initial variables
        StringBuilder ddlStatements = new StringBuilder();
        // Shared across all dataverse entries, so a link used by datasets in several dataverses is
        // disconnected only once in the whole script.
        Set<String> disconnectedLinks = new HashSet<>();
        int version = versionNode.asInt();

        for (int i = 0; i < resultsNode.size(); i++) {
            JsonNode dataverseInfo = resultsNode.get(i);

            // Dataverse field
            JsonNode dataverse = validateField(dataverseInfo.get(BackupUtil.DATAVERSE), BackupUtil.DATAVERSE,
                    Objects::isNull);

            // Datasets field
            JsonNode dataverseDatasets = validateField(dataverseInfo.get(BackupUtil.DATASETS), BackupUtil.DATASETS,
                    Objects::isNull);

            // A dataverse with an empty datasets array gets no create statement, and its DDL is
            // appended before the dataset DDL of the same entry.
            generateDataverseDDL(ddlStatements, dataverse, dataverseDatasets.size() > 0, version);
            generateDatasetsAndIndicesDDLs(ddlStatements, dataverseDatasets, disconnectedLinks, authorizedBucket,
                    version);
        }

        return ddlStatements.toString();
    }

    /**
     * The predicate returns true for invalid input. On success the node comes back unchanged, so
     * callers validate and assign in one expression.
     */
    private static JsonNode validateField(JsonNode jsonNode, String fieldName, Predicate<JsonNode> validator)
            throws AnalyticsAlgebricksException {
        if (validator.test(jsonNode)) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR,
                    new Serializable[] { String.format(MSG, fieldName) });
        }
        return jsonNode;
    }

    private static void generateDataverseDDL(StringBuilder ddlStatements, JsonNode dataverse, boolean createDataverse,
            int version) throws AnalyticsAlgebricksException {
        // Throws when DataverseName is missing, not text or empty, even for a dataverse that is
        // then skipped.
        String dataverseName = getText(dataverse, "DataverseName");

        // skip empty dataverses and the system dataverses
        if (!createDataverse || dataverseName.equals("Metadata") || dataverseName.equals("Default")) {
            return;
        }
        SqlppStatementUtil.getCreateDataverseStatement(ddlStatements, dataverseName, true, version);
    }

    private static void generateDatasetsAndIndicesDDLs(StringBuilder ddlStatements, JsonNode datasets,
            Set<String> disconnectedLinks, String authorizedBucket, int version) throws AnalyticsAlgebricksException {
        for (int j = 0; j < datasets.size(); j++) {
            JsonNode datasetInfo = datasets.get(j);
            JsonNode dataset = validateField(datasetInfo.get(DATASET), DATASET, Objects::isNull);
            JsonNode indices = validateField(datasetInfo.get(INDICES), INDICES, Objects::isNull);
            // BucketName must be non-empty text even on datasets that end up skipped for another
            // bucket.
            String bucketName = getText(dataset, "BucketName");

            // check authorization to bucket
            if (bucketName.equals(authorizedBucket)) {
                // Reached only when BucketName equals authorizedBucket exactly, since the
                // comparison is case-sensitive.
                generateDatasetDDL(ddlStatements, dataset, bucketName, disconnectedLinks, version);

                // create the statements for each index
                for (int k = 0; k < indices.size(); k++) {
                    // Each index gets its own drop followed by its create, after its dataset's
                    // create.
                    generateIndexDDL(ddlStatements, indices.get(k), version);
                }
            }
        }
    }

    private static void generateDatasetDDL(StringBuilder ddlStatements, JsonNode dataset, String bucketName,
            Set<String> disconnectedLinks, int version) throws AnalyticsAlgebricksException {
        // with properties
        StringBuilder withInfo = new StringBuilder();

        String dataverse = getText(dataset, "DataverseName");
        String datasetName = getText(dataset, "DatasetName");
        String bucketDataverse = getText(dataset, "BucketDataverseName");
        String linkName = getText(dataset, "LinkName");
        // Optional; a null Filter means the create statement has no WHERE clause.
        JsonNode filter = dataset.get("Filter");
        // The enclosed form is both the key in disconnectedLinks and the text placed after
        // DISCONNECT LINK.
        String qualifiedLinkName = SqlppStatementUtil.enclose(bucketDataverse, linkName);

        // With info (compression and merge policies)
        getWithInfo(withInfo, dataset, version);
        // Write the parts of the statement
        // 1. for every link, disconnect it (if not already) to avoid failure
        // while dropping a dataset
        if (!disconnectedLinks.contains(qualifiedLinkName)) {
            disconnectedLinks.add(qualifiedLinkName);
            // The link is recorded before its statement is written, so later datasets on the same
            // link skip this step.
            getDisconnectLinkStatement(ddlStatements, qualifiedLinkName, version);
        }

        // 2. drop existing dataset statement
        SqlppStatementUtil.getDropDatasetStatement(ddlStatements, dataverse, datasetName, true, version);

        // 3. create new dataset statement
        getCBCreateDatasetStatement(ddlStatements, dataverse, datasetName, withInfo, bucketName, filter, version);
    }

    /**
     * An empty SearchKey array makes a primary index. Two arrays of equal length make a secondary
     * index. Anything else, including a missing SearchKey, throws naming the index.
     */
    private static void generateIndexDDL(StringBuilder ddlStatements, JsonNode index, int version)
            throws AnalyticsAlgebricksException {
        // extract info for the index and dataset
        String dataverse = getText(index, "DataverseName");
        String dataset = getText(index, "DatasetName");
        String indexName = getText(index, "IndexName");
        JsonNode searchKeys = index.get("SearchKey");
        JsonNode searchKeyTypes = index.get("SearchKeyType");

        StringBuilder fields = new StringBuilder();

        // if exist, drop the index
        SqlppStatementUtil.getDropIndexStatement(ddlStatements, dataverse, dataset, indexName, true, version);

        if (isArray(searchKeys) && searchKeys.size() == 0) {
            // create primary index
            SqlppStatementUtil.getCreatePrimaryIndexStatement(ddlStatements, dataverse, dataset, indexName, version);
        } else if (isArray(searchKeys) && isArray(searchKeyTypes)
                && (searchKeys.size() == searchKeyTypes.size())) {
            // create secondary index
            // 1. Get fields
            fields.setLength(0);
            // For example SearchKey [["address","city"]] with SearchKeyType ["string"] gives one
            // enclosed, dotted path followed by :string, inside parentheses.
            getFields(fields, searchKeys, searchKeyTypes);
            // 2. create secondary index
            SqlppStatementUtil.getCreateIndexStatement(ddlStatements, dataverse, dataset, indexName,
                    fields.toString(), version);
        } else {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR,
                    new Serializable[] { indexName + " index is invalid" });
        }
    }

    /**
     * Each search key is an array of path parts that is joined with dots and paired by index with
     * its type. Keys [["a","b"],["c"]] with types ["string","int"] give (a.b:string,c:int), with
     * each name part enclosed and each type text written raw.
     */
    private static void getFields(StringBuilder fields, JsonNode searchKeys, JsonNode searchKeyTypes)
            throws AnalyticsAlgebricksException {
        fields.append('(');
        // iterate over the search keys (each search key is a json array with
        // possibly nested keys)
        for (int i = 0; i < searchKeys.size(); i++) {
            JsonNode wholeFieldName = searchKeys.get(i);
            // iterate over the nested keys
            for (int j = 0; j < wholeFieldName.size(); j++) {
                // A null field name makes getText read this node's own text; a non-text or empty
                // part throws with an empty message.
                SqlppStatementUtil.enclose(fields, getText(wholeFieldName.get(j), null));
                // check if there is a nested key
                if (j < wholeFieldName.size() - 1) {
                    fields.append('.');
                }
            }
            // extract the type
            fields.append(':').append(getText(searchKeyTypes.get(i), null));
            // Commas go between keys only, never after the last.
            if (i < searchKeys.size() - 1) {
                fields.append(',');
            }
        }
        fields.append(')');
    }

    /**
     * Writes CREATE DATASET dataverse.dataset, the optional WITH clause, ON bucket, an optional
     * WHERE filter, and a semicolon.
     */
    private static void getCBCreateDatasetStatement(StringBuilder appender, String dataverse, String dataset,
            StringBuilder withInfo, String bucketName, JsonNode filter, int version)
            throws AnalyticsAlgebricksException {
        // Marks where this statement starts so only its own text is reparsed below.
        int createStart = appender.length();
        appender.append("CREATE DATASET ");
        // withInfo is either empty or " WITH {...} " with its own spacing, so the create text
        // still reads correctly when it is empty.
        SqlppStatementUtil.enclose(appender, dataverse, dataset).append(withInfo).append(" ON ");
        SqlppStatementUtil.enclose(appender, bucketName);
        if (filter != null) {
            // The filter text is inserted as given, without quoting or enclosing.
            appender.append(" WHERE ").append(getText(filter, null));
        }
        appender.append(';');
        // Checked only when a filter exists. A parse error or more than one parsed statement
        // throws, naming Filter, after the text has already been appended.
        if (filter != null && !isOneStatement(appender.substring(createStart))) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR,
                    new Serializable[] { String.format(MSG, "Filter") });
        }
    }

    /**
     * A filter is the expression that ends its CREATE DATASET statement, so the statement that holds
     * it must read as that one statement and no other.
     */
    private static boolean isOneStatement(String statement) {
        try {
            // The size of the parsed list is the number of statements found in the text.
            return new CBParserFactory().createParser(statement).parse().size() == 1;
        } catch (CompilationException e) {
            // Text that fails to parse counts as not being exactly one statement.
            return false;
        }
    }

    private static void getDisconnectLinkStatement(StringBuilder appender, String escapedQualifiedLinkName,
            int version) {
        appender.append(DISCONNECT_LINK).append(escapedQualifiedLinkName).append(';');
    }

    /**
     * Clears the builder, adds the compression entry and then the merge-policy entry, and wraps
     * them. When both are absent it stays empty and the create statement gets no WITH clause.
     */
    private static void getWithInfo(StringBuilder withInfo, JsonNode dataset, int version)
            throws AnalyticsAlgebricksException {
        withInfo.setLength(0);
        getCompression(withInfo, dataset, version);
        getMergePolicy(withInfo, dataset, version);

        if (withInfo.length() > 0) {
            // For example "storage-block-compression":{...},"merge-policy":{...} becomes " WITH {"
            // plus those entries plus "} ".
            withInfo.insert(0, " WITH {").append("} ");
        }
    }

    /**
     * Writes an entry only when BlockLevelStorageCompression and its DatasetCompressionScheme both
     * exist. The scheme must be non-empty text, or getText throws.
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
     * Writes the policy name and, when properties are present, a parameters object chosen by that
     * name.
     */
    private static void getMergePolicy(StringBuilder withInfo, JsonNode dataset, int version)
            throws AnalyticsAlgebricksException {
        JsonNode compactionPolicy = dataset.get("CompactionPolicy");
        if (compactionPolicy != null) {
            // Separates this entry from a compression entry written before it.
            if (withInfo.length() > 0) {
                withInfo.append(',');
            }
            SqlppStatementUtil.quote(withInfo, "merge-policy").append(':').append('{');
            String policyName = getText(compactionPolicy, null);
            SqlppStatementUtil.quote(withInfo, "name").append(':');
            SqlppStatementUtil.quote(withInfo, policyName);
            JsonNode policyProperties = dataset.get("CompactionPolicyProperties");
            // A missing or empty properties array leaves just the name, with no parameters.
            if (isArray(policyProperties) && policyProperties.size() > 0) {
                // Names match case-insensitively and correlated-prefix shares prefix's property
                // names. no-merge adds nothing, and any other name throws here only when
                // properties exist.
                if (policyName.equalsIgnoreCase("concurrent")) {
                    getProperties(withInfo, policyProperties, ConcurrentMergePolicyFactory.PROPERTIES_NAMES);
                } else if (policyName.equalsIgnoreCase("prefix") || policyName.equalsIgnoreCase("correlated-prefix")) {
                    getProperties(withInfo, policyProperties, PrefixMergePolicyFactory.PROPERTIES_NAMES);
                } else if (policyName.equalsIgnoreCase("constant")) {
                    getProperties(withInfo, policyProperties, ConstantMergePolicyFactory.PROPERTIES_NAMES);
                } else if (!policyName.equalsIgnoreCase("no-merge")) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR,
                            new Serializable[] { policyName + " is unknown" });
                }
            }
            // Closes the merge-policy object opened above.
            withInfo.append('}');
        }
    }

    /**
     * Appends ,"parameters":{...} holding only properties whose Name is in the allowed set; others
     * are dropped without error. A Name "x" that is allowed, with Value "5", adds "x":5 with the
     * name quoted and the value unquoted.
     */
    private static void getProperties(StringBuilder withInfo, JsonNode policyProperties, Set<String> properties)
            throws AnalyticsAlgebricksException {
        withInfo.append(',');
        SqlppStatementUtil.quote(withInfo, "parameters").append(':').append('{');
        for (int i = 0; i < policyProperties.size(); i++) {
            JsonNode parameter = policyProperties.get(i);
            final String propertyName = getText(parameter.get("Name"), null);
            if (properties.contains(propertyName)) {
                final String propertyValue = getText(parameter.get("Value"), null);
                try {
                    // Used only to check that the value is numeric; the original text, not the
                    // parsed double, is what gets written.
                    Double.parseDouble(propertyValue);
                } catch (NumberFormatException e) {
                    throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR,
                            new Serializable[] { propertyName + " is invalid" });
                }
                SqlppStatementUtil.quote(withInfo, propertyName).append(':')
                        .append(propertyValue).append(',');
            }
        }
        // Drops the trailing comma. If no property was kept, the last character is '{' and an
        // empty object remains.
        if (withInfo.charAt(withInfo.length() - 1) == ',') {
            withInfo.deleteCharAt(withInfo.length() - 1);
        }
        withInfo.append('}');
    }

    /**
     * Returns only non-empty textual values. A missing node, JSON null, a number or "" throws,
     * with MSG naming fieldName, or with an empty message when fieldName is null.
     */
    private static String getText(JsonNode containingNode, String fieldName) throws AnalyticsAlgebricksException {
        if (containingNode != null) {
            JsonNode valueNode = fieldName == null ? containingNode : containingNode.get(fieldName);
            String stringValue = valueNode == null ? null : valueNode.textValue();
            if (stringValue != null && !stringValue.isEmpty()) {
                return stringValue;
            }
        }
        final String fieldMissingInvalid = fieldName == null ? "" : String.format(MSG, fieldName);
        throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, new Serializable[] { fieldMissingInvalid });
    }

    private static boolean isArray(JsonNode jsonNode) {
        // Null-safe, so a missing field reads as not an array instead of throwing.
        return jsonNode != null && jsonNode.getNodeType() == JsonNodeType.ARRAY;
    }
}
