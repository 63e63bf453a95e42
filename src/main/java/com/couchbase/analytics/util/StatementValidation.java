/*
 * Checks the properties of an external dataset declaration against its format before the statement
 * is accepted. A missing format, an unknown format or any property key that the format does not
 * allow causes a compilation error. JSON datasets must use the open any-object item type, while
 * CSV and TSV datasets must declare some other, inline type. Each format's allowed keys are the
 * common set combined with a format-specific set.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.metadata.CBMetadataExtension;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.expression.TypeReferenceExpression;
import org.apache.asterix.lang.common.struct.Identifier;
import org.apache.asterix.metadata.entities.Datatype;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.SourceLocation;

public class StatementValidation {

    private static final Predicate<String> COMMON_PROPS = StatementValidation::isAllowedCommonProperty;
    private static final Predicate<String> JSON_PROPS = COMMON_PROPS.or(StatementValidation::isAllowedJsonProperty);
    /**
     * CSV and TSV share one allowed-key set.
     */
    private static final Predicate<String> CSV_PROPS = COMMON_PROPS.or(StatementValidation::isAllowedCsvTsvProperty);

    private StatementValidation() {
    }

    public static void validateExternalDatasetProperties(Map<String, String> properties, Datatype itemType,
            SourceLocation sourceLoc) throws AlgebricksException {
        String format = properties.get("format");
        if (format == null) {
            throw new CompilationException(ErrorCode.PARAMETERS_REQUIRED, sourceLoc, "format");
        }
        Set<String> keys = properties.keySet();
        // The format value is lowercased, so "CSV" selects the csv case, but property keys are
        // matched exactly and case-sensitively.
        switch (format.toLowerCase()) {
            case "json":
                validateProperties(keys, JSON_PROPS, sourceLoc);
                // JSON records are accepted only when the item type is exactly the any-object
                // reference, so a declared inline type is rejected.
                if (!equals(itemType, CBMetadataExtension.ANY_OBJECT_TYPE_REF)) {
                    throw new AnalyticsAlgebricksException(
                            com.couchbase.analytics.common.exceptions.ErrorCode.INLINE_TYPE_PROHIBITED_IN_EXTERNAL_DATASET,
                            sourceLoc, format);
                }
                break;
            case "csv":
            case "tsv":
                validateProperties(keys, CSV_PROPS, sourceLoc);
                // CSV and TSV need an inline type because the any-object reference is refused
                // here.
                if (equals(itemType, CBMetadataExtension.ANY_OBJECT_TYPE_REF)) {
                    throw new AnalyticsAlgebricksException(
                            com.couchbase.analytics.common.exceptions.ErrorCode.INLINE_TYPE_REQUIRED_IN_EXTERNAL_DATASET,
                            sourceLoc, format);
                }
                break;
            default:
                throw new CompilationException(ErrorCode.INVALID_REQ_PARAM_VAL, sourceLoc, "format", format);
        }
    }

    private static void validateProperties(Set<String> keys, Predicate<String> allowedProperty, SourceLocation srcLoc)
            throws CompilationException {
        // The first key that fails the predicate throws, so only one invalid key is reported even
        // if there are several; for a json dataset a "header" key fails, because only csv and tsv
        // allow it.
        for (String key : keys) {
            if (!allowedProperty.test(key)) {
                throw new CompilationException(ErrorCode.INVALID_PARAM, srcLoc, key);
            }
        }
    }

    private static boolean isAllowedCommonProperty(String property) {
        switch (property) {
            case "format":
            case "container":
            case "definition":
            case "dataverse":
            case "name":
            case "include":
            case "exclude":
                return true;
            default:
                return false;
        }
    }

    private static boolean isAllowedJsonProperty(String property) {
        return "redact-warnings".equals(property);
    }

    private static boolean isAllowedCsvTsvProperty(String property) {
        switch (property) {
            case "header":
            case "null":
            case "redact-warnings":
                return true;
            default:
                return false;
        }
    }

    /**
     * Two types match when both the dataverse name and the type name are equal; the reference's
     * identifier pair is cast to a dataverse name for its first element and an identifier for its
     * second.
     */
    private static boolean equals(Datatype datasetItemType, TypeReferenceExpression expectedType) {
        return ((DataverseName) expectedType.getIdent().first).equals(datasetItemType.getDataverseName())
                && ((Identifier) expectedType.getIdent().second).getValue().equals(datasetItemType.getDatatypeName());
    }
}
