/*
 * Runs a link DDL statement as one locked metadata transaction, and provides helpers that turn a
 * WITH clause into a link reference. doHandle resolves the dataverse and user, checks
 * analytics-admin permission and takes a dataverse read lock and a write lock on the link.
 * transactionallyHandle then looks up the dataverse and link, rejects reserved names, and passes
 * the link to the subclass's doOperation. The PostTransactionActions that doOperation returns run
 * after commit or after abort. createLinkReference prints a parsed record as UTF-8 JSON and passes
 * the bytes to a per-type parser on the nsServerHelper.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.auth.IPassphraseId;
import com.couchbase.analytics.auth.IPassphraseResolver;
import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.LinkValidationException;
import com.couchbase.analytics.external.IAzureLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.IGCSLinkDetails;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.external.IS3LinkDetails;
import com.couchbase.analytics.metadata.AzureLinkReference;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CbRemoteLinkReference;
import com.couchbase.analytics.metadata.GCSLinkReference;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.S3LinkReference;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.PanicUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Objects;

import org.apache.asterix.app.translator.QueryTranslator;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.ACIDException;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.base.Statement;
import org.apache.asterix.lang.common.expression.RecordConstructor;
import org.apache.asterix.lang.common.util.LangRecordParseUtil;
import org.apache.asterix.lang.common.visitor.base.ILangVisitor;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataverse;
import org.apache.asterix.object.base.AdmObjectNode;
import org.apache.asterix.object.base.IAdmNode;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.asterix.runtime.formats.FormatUtils;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.data.IPrinterFactory;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.exceptions.Warning;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.hyracks.util.ThrowingAction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LinkDdlStatement extends FailDuringRebalanceStatement {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Not final because the first doHandle replaces it with the active dataverse name before any
     * lock or lookup uses it.
     */
    protected DataverseName dataverseName;
    protected final String linkName;

    public LinkDdlStatement(DataverseName dataverseName, String linkName) {
        this.dataverseName = dataverseName;
        // A null link name fails here with NullPointerException, before any handling.
        this.linkName = Objects.requireNonNull(linkName);
    }

    @Override
    public final byte getCategory() {
        return Statement.Category.DDL;
    }

    public DataverseName getDataverseName() {
        return dataverseName;
    }

    public String getLinkName() {
        return linkName;
    }

    @Override
    public <R, T> R accept(ILangVisitor<R, T> visitor, T arg) {
        return null;
    }

    /**
     * Validates the names, then replaces dataverseName with the executor's active dataverse so
     * every later step uses the resolved name. statementExecutor must be a QueryTranslator,
     * because the warning collector is taken from it by cast.
     */
    @Override
    public void doHandle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId)
            throws HyracksDataException, AlgebricksException {
        metadataProvider.validateDatabaseObjectName(dataverseName, linkName, getSourceLocation());
        dataverseName = statementExecutor.getActiveDataverseName(dataverseName);
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        User user = AuthUtil.getUser(requestParameters.getOptionalParameters());
        doHandle(appCtx, metadataProvider, user, ((QueryTranslator) statementExecutor).getWarningCollector());
    }

    /**
     * Permission is checked before any lock, so an unauthorised user fails without touching
     * metadata. Locks are taken in a fixed order: the dataverse read lock, then the "CB" extension
     * entity write lock for this link. The finally block releases every lock held by
     * metadataProvider.
     */
    public void doHandle(ICcApplicationContext appCtx, MetadataProvider metadataProvider, IUser user,
            IWarningCollector warningCollector) throws AlgebricksException, HyracksDataException {
        AuthUtil.validateAnalyticsAdminPermission(appCtx, user);
        try {
            IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
            lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), dataverseName);
            lockManager.acquireExtensionEntityWriteLock(metadataProvider.getLocks(), "CB",
                    dataverseName, linkName);
            transactionallyHandle(appCtx, metadataProvider, warningCollector);
        } catch (ACIDException | RemoteException e) { // NOSONAR must log the exception
            LOGGER.error("Exception trying to handle " + this.getClass().getSimpleName(), e);
            ExitUtil.halt(PanicUtils.EC_LINK_DDL_ACID_FAILURE);
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Stores the new transaction on metadataProvider so the lookups and doOperation share it.
     * afterActions starts as NOOP, so a failure before doOperation returns runs an empty
     * postAbort. Once doOperation has returned, a failed commit runs that statement's own
     * postAbort.
     */
    private void transactionallyHandle(ICcApplicationContext appCtx, MetadataProvider metadataProvider,
            IWarningCollector warningCollector) throws RemoteException, HyracksDataException, AlgebricksException {
        final MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        PostTransactionActions afterActions = PostTransactionActions.NOOP;
        try {
            metadataProvider.setMetadataTxnContext(mdTxnCtx);
            Dataverse dv = MetadataManager.INSTANCE.getDataverse(mdTxnCtx, dataverseName);
            if (dv == null) {
                // Only DropLinkStatement with IF EXISTS tolerates a missing dataverse. It
                // optionally records an UNKNOWN_DATAVERSE warning, commits the empty transaction
                // and returns without calling doOperation. Every other statement fails with
                // UNKNOWN_DATAVERSE.
                if (this instanceof DropLinkStatement && ((DropLinkStatement) this).getIfExists()) {
                    if (warningCollector.shouldWarn()) {
                        warningCollector.warn(Warning.of(getSourceLocation(), ErrorCode.UNKNOWN_DATAVERSE,
                                dataverseName));
                    }
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                    return;
                } else {
                    throw new CompilationException(ErrorCode.UNKNOWN_DATAVERSE, getSourceLocation(), dataverseName);
                }
            }
            // The exact name "Local" gets CANNOT_OPERATE_ON_LOCAL_LINK. A longer name with that
            // prefix, such as "LocalLink", gets LOCAL_RESERVED_LINK_NAME. The exact match must be
            // tested first, because "Local" also starts with "Local".
            if ("Local".equals(linkName)) {
                throw new AnalyticsHyracksException(
                        com.couchbase.analytics.common.exceptions.ErrorCode.CANNOT_OPERATE_ON_LOCAL_LINK,
                        getSourceLocation());
            }
            if (linkName.startsWith("Local")) {
                throw new AnalyticsAlgebricksException(
                        com.couchbase.analytics.common.exceptions.ErrorCode.LOCAL_RESERVED_LINK_NAME,
                        getSourceLocation(), linkName);
            }
            // May be null when no link exists; each doOperation decides what a missing link means.
            Link link = CBMetadataUtil.getLink(metadataProvider.getMetadataTxnContext(), dataverseName, linkName);
            afterActions = doOperation(appCtx, metadataProvider, warningCollector, link);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
        } catch (Throwable th) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            afterActions.postAbort(th);
            throw th; // NOSONAR must always throw
        }
        // Runs outside the try, so a post-commit failure cannot abort the already committed
        // transaction. It surfaces as a HyracksDataException.
        afterActions.postCommit();
    }

    /**
     * Makes the statement's metadata change inside the open transaction; link is null when no such
     * link exists. Work that must wait until the commit goes in the returned postCommit; return
     * NOOP when nothing is needed.
     */
    protected abstract PostTransactionActions doOperation(ICcApplicationContext appCtx, MetadataProvider metadataProvider,
            IWarningCollector warningCollector, Link link) throws RemoteException, HyracksDataException, AlgebricksException;

    /**
     * Builds a new Link and its typed reference from the WITH clause; the link is not stored here.
     * Each supported type rejects an empty clause with BAD_LINK_SPECIFICATION, prints the clause
     * as JSON, and has nsServerHelper parse it along with the old details, if any. A non-null
     * oldLinkRef must be the reference class that matches linkType, or the cast throws
     * ClassCastException.
     */
    public static ILinkReference createLinkReference(DataverseName dataverseName, String linkName, Link.LinkType linkType,
            AdmObjectNode withClause, SourceLocation sourceLoc, IAnalyticsApplicationContext appCtx,
            ILinkReference oldLinkRef) throws HyracksDataException, AnalyticsAlgebricksException {
        byte[] linkDetailsJsonBytes;
        Link link;
        ILinkReference linkRef;
        INsServerHelper nsServerHelper = appCtx.getNsServerHelper();
        switch (linkType) {
            case CB_REMOTE:
                if (withClause.isEmpty()) {
                    throw new AnalyticsHyracksException(
                            com.couchbase.analytics.common.exceptions.ErrorCode.BAD_LINK_SPECIFICATION, sourceLoc, "");
                }
                linkDetailsJsonBytes = printAsJson(withClause, sourceLoc);
                ICbRemoteLinkDetails oldCbLinkDetails =
                        oldLinkRef == null ? null : ((CbRemoteLinkReference) oldLinkRef).getLinkDetails();
                ICbRemoteLinkDetails cbLinkDetails =
                        nsServerHelper.parseCbRemoteLinkDetails(linkDetailsJsonBytes, sourceLoc, oldCbLinkDetails);
                // Only the CB_REMOTE type registers a client key passphrase.
                processPassphrase(nsServerHelper, cbLinkDetails);
                link = new Link(dataverseName, linkName, linkType, false);
                linkRef = new CbRemoteLinkReference(link, cbLinkDetails, appCtx);
                break;
            case S3:
                if (withClause.isEmpty()) {
                    throw new AnalyticsHyracksException(
                            com.couchbase.analytics.common.exceptions.ErrorCode.BAD_LINK_SPECIFICATION, sourceLoc, "");
                }
                linkDetailsJsonBytes = printAsJson(withClause, sourceLoc);
                IS3LinkDetails oldS3LinkDetails =
                        oldLinkRef == null ? null : ((S3LinkReference) oldLinkRef).getLinkDetails();
                IS3LinkDetails s3LinkDetails =
                        nsServerHelper.parseS3LinkDetails(linkDetailsJsonBytes, sourceLoc, oldS3LinkDetails);
                link = new Link(dataverseName, linkName, linkType, null);
                linkRef = new S3LinkReference(link, s3LinkDetails);
                break;
            case AZURE_DATA_LAKE:
                // AZURE_DATA_LAKE is accepted only when the pools report developer preview;
                // otherwise it fails as an invalid link type. When allowed, it falls through to
                // the AZURE_BLOB handling and gets an AzureLinkReference, while its Link keeps the
                // AZURE_DATA_LAKE type.
                if (!appCtx.getNsServerHelper().ensurePools().isDeveloperPreview()) {
                    throw new AnalyticsAlgebricksException(
                            com.couchbase.analytics.common.exceptions.ErrorCode.INVALID_LINK_TYPE, linkType.getPublicId());
                }
                // fall-through is intentional
            case AZURE_BLOB:
                if (withClause.isEmpty()) {
                    throw new AnalyticsHyracksException(
                            com.couchbase.analytics.common.exceptions.ErrorCode.BAD_LINK_SPECIFICATION, sourceLoc, "");
                }

                linkDetailsJsonBytes = printAsJson(withClause, sourceLoc);
                IAzureLinkDetails oldAzureLinkDetails =
                        oldLinkRef == null ? null : ((AzureLinkReference) oldLinkRef).getLinkDetails();
                IAzureLinkDetails azureLinkDetails = nsServerHelper.parseAzureLinkDetails(linkDetailsJsonBytes,
                        sourceLoc, oldAzureLinkDetails);
                link = new Link(dataverseName, linkName, linkType, null);
                linkRef = new AzureLinkReference(link, azureLinkDetails);
                break;
            case GCS:
                if (withClause.isEmpty()) {
                    throw new AnalyticsHyracksException(
                            com.couchbase.analytics.common.exceptions.ErrorCode.BAD_LINK_SPECIFICATION, sourceLoc, "");
                }
                linkDetailsJsonBytes = printAsJson(withClause, sourceLoc);
                IGCSLinkDetails oldGCSLinkDetails =
                        oldLinkRef == null ? null : ((GCSLinkReference) oldLinkRef).getLinkDetails();
                IGCSLinkDetails GCSLinkDetails =
                        nsServerHelper.parseGCSLinkDetails(linkDetailsJsonBytes, sourceLoc, oldGCSLinkDetails);
                link = new Link(dataverseName, linkName, linkType, null);
                linkRef = new GCSLinkReference(link, GCSLinkDetails);
                break;
            // Any other link type has no builder here and is reported as an internal error.
            default:
                throw new AnalyticsHyracksException(
                        com.couchbase.analytics.common.exceptions.ErrorCode.INTERNAL_ERROR, sourceLoc);
        }
        return linkRef;
    }

    /**
     * If the details carry a client key passphrase, it is registered with the helper's resolver
     * and the returned id is stored on the details. With no passphrase, nothing is registered and
     * the id stays unchanged.
     */
    private static void processPassphrase(INsServerHelper nsServerHelper, ICbRemoteLinkDetails cbLinkDetails)
            throws HyracksDataException {
        IPassphraseResolver passphraseResolver = nsServerHelper.getPassphraseResolver();
        if (cbLinkDetails.getClientKeyPassphrase() != null) {
            IPassphraseId id = passphraseResolver.register(cbLinkDetails.getClientKeyPassphrase());
            cbLinkDetails.setClientKeyPassphraseId(id);
        }
    }

    /**
     * A null record yields an empty object, which every supported type in createLinkReference
     * rejects. A PARSE_ERROR is logged with the message redacted as user data and reported as
     * MALFORMED_PASSPHRASE. Any other failure becomes BAD_LINK_SPECIFICATION with the cause
     * attached. The cast relies on both caught types being IFormattedException.
     */
    protected static AdmObjectNode parseWithClause(RecordConstructor record, SourceLocation sourceLoc)
            throws AlgebricksException {
        try {
            return record != null ? LangRecordParseUtil.parseRecord(record, Collections.emptyList())
                    : new AdmObjectNode();
        } catch (HyracksDataException | AlgebricksException e) {
            if (((IFormattedException) e).matches(ErrorCode.PARSE_ERROR)) {
                LOGGER.info("failed to process link request: {}",
                        LogRedactionUtil.userData(ExceptionUtils.getMessageOrToString(e)));
                throw LinkValidationException.of(
                        com.couchbase.analytics.common.exceptions.ErrorCode.MALFORMED_PASSPHRASE,
                        "passphrase is not a well-formed JSON object");
            } else {
                throw new AnalyticsAlgebricksException(
                        com.couchbase.analytics.common.exceptions.ErrorCode.BAD_LINK_SPECIFICATION, e, sourceLoc,
                        e.getMessage());
            }
        }
    }

    /**
     * Prints the node with the clean JSON printer for a fully open record type, so records with
     * any fields are accepted, and returns UTF-8 bytes. An IOException becomes
     * BAD_LINK_SPECIFICATION with an empty message. The value 1024 is only the starting capacity
     * of the stream.
     */
    protected static byte[] printAsJson(IAdmNode admNode, SourceLocation sourceLoc)
            throws AnalyticsAlgebricksException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            IPrinterFactory jsonPrinterFactory =
                    FormatUtils.getDefaultFormat().getCleanJSONPrinterFactoryProvider()
                            .getPrinterFactory(RecordUtil.FULLY_OPEN_RECORD_TYPE);
            print(admNode, jsonPrinterFactory, baos, StandardCharsets.UTF_8);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new AnalyticsAlgebricksException(com.couchbase.analytics.common.exceptions.ErrorCode.BAD_LINK_SPECIFICATION,
                    e, sourceLoc, "");
        }
    }

    private static void print(IAdmNode node, IPrinterFactory printerFactory, OutputStream out, Charset charset)
            throws IOException {
        // The node is first serialized to binary form because the printer reads a byte range
        // rather than an object. The buffer grows past 1024 bytes if needed.
        ArrayBackedValueStorage buffer = new ArrayBackedValueStorage(1024);
        node.serialize(buffer.getDataOutput());
        PrintStream printStream = new PrintStream(out, false, charset.name());
        printerFactory.createPrinter().print(buffer.getByteArray(), buffer.getStartOffset(), buffer.getLength(),
                printStream);
        // The PrintStream is created without autoflush, so this flush pushes all printed output
        // into out before the caller reads it.
        printStream.flush();
    }

    /**
     * Holds the work a DDL statement defers until its metadata transaction ends. postCommit wraps
     * any exception from its action in a HyracksDataException. postAbort never throws; it attaches
     * its own failure as suppressed to the throwable that caused the abort.
     */
    protected static class PostTransactionActions {
        /**
         * Shared instance with two empty actions, for operations that need nothing after commit or
         * abort.
         */
        public static final PostTransactionActions NOOP = new PostTransactionActions(() -> {
            // empty
        }, () -> {
            // empty
        });
        private final ThrowingAction postCommit;
        private final ThrowingAction postAbort;

        public PostTransactionActions(ThrowingAction postCommit, ThrowingAction postAbort) {
            this.postCommit = postCommit;
            this.postAbort = postAbort;
        }

        public void postCommit() throws HyracksDataException {
            try {
                postCommit.run();
            } catch (Exception e) {
                throw HyracksDataException.create(e);
            }
        }

        public void postAbort(Throwable th) {
            try {
                postAbort.run();
            } catch (Exception e) {
                th.addSuppressed(e);
            }
        }
    }
}
