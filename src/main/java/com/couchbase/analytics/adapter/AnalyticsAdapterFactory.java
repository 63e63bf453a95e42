/*
 * Configures generic external adapters and chooses their reader factories, with extra handling
 * when the "reader" property is "LINK". For such configurations, configure looks up the named link
 * in the metadata store inside a transaction. It copies the link's type and credential fields into
 * a fresh copy of the configuration and passes that merged map to the parent.
 * createExternalDataSourceFactory reads the "type" key that this merge writes to choose an S3,
 * Azure Blob, Azure Data Lake or GCS reader factory, with Parquet variants selected by the
 * "format" property. Configurations that are not link-backed go straight to the parent behavior.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.IAzureLinkDetails;
import com.couchbase.analytics.external.IGCSLinkDetails;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.external.IS3LinkDetails;
import com.couchbase.analytics.metadata.AzureLinkReference;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.GCSLinkReference;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.S3LinkReference;

import java.util.HashMap;
import java.util.Map;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.AsterixException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.external.adapter.factory.GenericAdapterFactory;
import org.apache.asterix.external.api.IExternalDataSourceFactory;
import org.apache.asterix.external.input.record.reader.aws.AwsS3ReaderFactory;
import org.apache.asterix.external.input.record.reader.aws.parquet.AwsS3ParquetReaderFactory;
import org.apache.asterix.external.input.record.reader.azure.blob.AzureBlobReaderFactory;
import org.apache.asterix.external.input.record.reader.azure.datalake.AzureDataLakeReaderFactory;
import org.apache.asterix.external.input.record.reader.azure.parquet.AzureBlobParquetReaderFactory;
import org.apache.asterix.external.input.record.reader.azure.parquet.AzureDataLakeParquetReaderFactory;
import org.apache.asterix.external.input.record.reader.gcs.GCSReaderFactory;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.bootstrap.MetadataBuiltinEntities;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.application.ICCServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;

public class AnalyticsAdapterFactory extends GenericAdapterFactory {
    private static final long serialVersionUID = 1L;

    /**
     * Value of the "reader" property that marks a configuration as link-backed. It is compared
     * with equals, so the match is case-sensitive.
     */
    public static final String EXTERNAL_ADAPTER_LINK = "LINK";

    //Link property names
    public static final String EXTERNAL_PROPERTY_LINK_NAME = "name";
    /**
     * The dataverse value must be in the canonical form that DataverseName.createFromCanonicalForm
     * parses.
     */
    public static final String EXTERNAL_PROPERTY_LINK_DATAVERSE_NAME = "dataverse";
    /**
     * getLinkSensitiveDetails writes the link type's enum name under this key, and
     * createExternalDataSourceFactory reads it back through LinkType.valueOf, so both sides must
     * use the same names.
     */
    public static final String EXTERNAL_PROPERTY_LINK_TYPE = "type";

    @Override
    public void configure(ICCServiceContext serviceCtx, Map<String, String> configuration,
            IWarningCollector warningCollector) throws HyracksDataException, AlgebricksException {
        // For link adapters, merge the link's stored details into a copy of the configuration
        if (isLinkAdapter(configuration)) {
            Map<String, String> linkConfig;
            ICcApplicationContext ccAppCtx = (ICcApplicationContext) serviceCtx.getApplicationContext();
            Map<String, String> linkDetails = getLinkDetails(ccAppCtx, configuration);
            // The merge works on a copy, so the caller's map is never changed. putAll lets link
            // values replace same-named user keys; for example, a user-supplied "endpoint" is
            // overwritten by the link's endpoint.
            linkConfig = new HashMap<>(configuration);
            linkConfig.putAll(linkDetails);
            configuration = linkConfig;
        }
        super.configure(serviceCtx, configuration, warningCollector);
    }

    private Map<String, String> getLinkDetails(ICcApplicationContext ccAppCtx, Map<String, String> configuration)
            throws AlgebricksException {
        DataverseName linkDataverseName =
                DataverseName.createFromCanonicalForm(configuration.get(EXTERNAL_PROPERTY_LINK_DATAVERSE_NAME));
        String linkName = configuration.get(EXTERNAL_PROPERTY_LINK_NAME);
        MetadataTransactionContext metaTxn = null;
        // The provider holds the transaction context and the locks. Its locks are released in
        // finally whether the lookup commits or aborts.
        MetadataProvider metadataProvider = MetadataProvider.create(ccAppCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        try {
            metaTxn = MetadataManager.INSTANCE.beginTransaction();
            metadataProvider.setMetadataTxnContext(metaTxn);
            ILinkReference linkRef = CBMetadataUtil.getLinkReference(metaTxn, linkDataverseName, linkName, ccAppCtx);
            // A missing link raises LINK_DOES_NOT_EXIST. The catch below aborts the transaction
            // and wraps this, like any other failure, in an IllegalStateException.
            if (linkRef == null) {
                throw new AnalyticsAlgebricksException(ErrorCode.LINK_DOES_NOT_EXIST,
                        Link.getFullyQualifiedDisplayName(linkDataverseName, linkName));
            }
            // Details are extracted before the commit, so the link reference is read while the
            // transaction is still open.
            Map<String, String> linkDetails = getLinkSensitiveDetails(linkRef);
            MetadataManager.INSTANCE.commitTransaction(metaTxn);
            return linkDetails;
        } catch (Exception ex) {
            try {
                // Any failure during the abort is attached as a suppressed exception, so the
                // original cause stays primary.
                MetadataManager.INSTANCE.abortTransaction(metaTxn);
            } catch (Exception ex2) {
                ex.addSuppressed(ex2);
            }
            throw new IllegalStateException(ex.toString(), ex);
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    private static Map<String, String> getLinkSensitiveDetails(ILinkReference linkRef)
            throws AnalyticsHyracksException {
        Map<String, String> linkDetails = new HashMap<>();
        Link.LinkType linkType = linkRef.getLink().getType();
        // The type name is stored before the switch, so every successful branch returns a map that
        // holds the "type" key alongside its provider-specific keys.
        linkDetails.put(EXTERNAL_PROPERTY_LINK_TYPE, linkType.name());

        switch (linkType) {
            // S3
            case S3:
                // The cast relies on S3-typed references being S3LinkReference instances; a
                // mismatch throws ClassCastException.
                S3LinkReference s3Reference = (S3LinkReference) linkRef;
                IS3LinkDetails s3LinkDetails = s3Reference.getLinkDetails();
                linkDetails.put("accessKeyId", s3LinkDetails.getAccessKeyId());
                linkDetails.put("secretAccessKey", s3LinkDetails.getSecretAccessKey());
                linkDetails.put("region", s3LinkDetails.getRegion());
                linkDetails.put("sessionToken", s3LinkDetails.getSessionToken());
                linkDetails.put("serviceEndpoint", s3LinkDetails.getServiceEndpoint());
                break;
            // Azure
            case AZURE_BLOB:
            // Both Azure link types share one reference class and one key set. They differ only
            // later, in which reader factory is chosen.
            case AZURE_DATA_LAKE:
                AzureLinkReference azureLinkReference = (AzureLinkReference) linkRef;
                IAzureLinkDetails azureLinkDetails = azureLinkReference.getLinkDetails();
                linkDetails.put("accountName", azureLinkDetails.getAccountName());
                linkDetails.put("accountKey", azureLinkDetails.getAccountKey());
                linkDetails.put("sharedAccessSignature",
                        azureLinkDetails.getSharedAccessSignature());
                linkDetails.put("managedIdentityId",
                        azureLinkDetails.getManagedIdentityId());
                linkDetails.put("clientId", azureLinkDetails.getClientId());
                linkDetails.put("clientSecret", azureLinkDetails.getClientSecret());
                linkDetails.put("clientCertificate",
                        azureLinkDetails.getClientCertificate());
                linkDetails.put("clientCertificatePassword",
                        azureLinkDetails.getClientCertificatePassword());
                linkDetails.put("tenantId", azureLinkDetails.getTenantId());
                linkDetails.put("endpoint", azureLinkDetails.getEndpoint());
                break;
            // GCS
            case GCS:
                GCSLinkReference gcsLinkReference = (GCSLinkReference) linkRef;
                IGCSLinkDetails gcsLinkDetails = gcsLinkReference.getLinkDetails();
                linkDetails.put("applicationDefaultCredentials",
                        gcsLinkDetails.getApplicationDefaultCredentials());
                linkDetails.put("jsonCredentials", gcsLinkDetails.getJsonCredentials());
                linkDetails.put("endpoint", gcsLinkDetails.getEndpoint());
                break;
            // Any other link type is rejected with INTERNAL_ERROR, which the caller's catch then
            // turns into an IllegalStateException.
            default:
                throw new AnalyticsHyracksException(ErrorCode.INTERNAL_ERROR);
        }
        return linkDetails;
    }

    @Override
    protected IExternalDataSourceFactory createExternalDataSourceFactory(Map<String, String> configuration)
            throws HyracksDataException, AsterixException {
        if (isLinkAdapter(configuration)) {
            String linkTypeName = configuration.get(EXTERNAL_PROPERTY_LINK_TYPE);
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // when "type" is absent. This is why the link details must already have been merged by
            // configure.
            Link.LinkType linkType = Link.LinkType.valueOf(linkTypeName);
            switch (linkType) {
                case S3:
                    return createS3ExternalDataSourceFactory(configuration);
                case AZURE_BLOB:
                    return createAzureBlobExternalDataSourceFactory(configuration);
                case AZURE_DATA_LAKE:
                    return createAzureDatalakeExternalDataSourceFactory(configuration);
                case GCS:
                    // GCS has no format check, so one reader factory is used for every format.
                    return new GCSReaderFactory();
                default:
                    throw new AnalyticsHyracksException(ErrorCode.INTERNAL_ERROR);
            }
        }
        // Configurations that are not link-backed keep the parent's factory selection unchanged.
        return super.createExternalDataSourceFactory(configuration);
    }

    private boolean isLinkAdapter(Map<String, String> configuration) {
        String reader = configuration.get("reader");
        // Putting the constant first makes a missing "reader" key yield false instead of throwing.
        return EXTERNAL_ADAPTER_LINK.equals(reader);
    }

    private IExternalDataSourceFactory createS3ExternalDataSourceFactory(Map<String, String> configuration) {
        String format = configuration.get("format");
        // Only the exact lowercase value "parquet" selects the Parquet reader. A missing format or
        // any other value, such as "Parquet" or "json", falls back to the generic S3 reader.
        if ("parquet".equals(format)) {
            return new AwsS3ParquetReaderFactory();
        } else {
            return new AwsS3ReaderFactory();
        }
    }

    private static IExternalDataSourceFactory createAzureBlobExternalDataSourceFactory(
            Map<String, String> configuration) {
        String format = configuration.get("format");
        // The same case-sensitive "parquet" check as for S3 picks between the Parquet and generic
        // Azure Blob readers.
        if ("parquet".equals(format)) {
            return new AzureBlobParquetReaderFactory();
        } else {
            return new AzureBlobReaderFactory();
        }
    }

    private static IExternalDataSourceFactory createAzureDatalakeExternalDataSourceFactory(
            Map<String, String> configuration) {
        String format = configuration.get("format");
        // The same case-sensitive "parquet" check picks between the Parquet and generic Azure Data
        // Lake readers.
        if ("parquet".equals(format)) {
            return new AzureDataLakeParquetReaderFactory();
        } else {
            return new AzureDataLakeReaderFactory();
        }
    }
}
