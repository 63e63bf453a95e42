/*
 * Creates a link from its type and WITH record. The options are parsed and validated, a link
 * reference is built and authenticated, it is registered in the link repository, its details are
 * saved, and the link entity is added to the provider's current metadata transaction. doOperation
 * is given the link already stored under this name, or null. A non-null link is either a no-op or
 * an error, depending on IF NOT EXISTS.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.util.LinkUtils;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.expression.RecordConstructor;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.object.base.AdmObjectNode;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;

/**
 * Runs inside the provider's current metadata transaction. It neither begins nor commits one.
 */
public class CreateLinkStatement extends LinkDdlStatement {

    private final Link.LinkType linkType;
    private final RecordConstructor record;
    /**
     * When true, an existing link makes the statement return NOOP instead of throwing LINK_EXISTS.
     */
    private final boolean ifNotExists;

    public CreateLinkStatement(DataverseName dataverseName, String linkName, Link.LinkType linkType,
            RecordConstructor record, boolean ifNotExists) {
        super(dataverseName, linkName);
        this.linkType = linkType;
        this.record = record;
        this.ifNotExists = ifNotExists;
    }

    @Override
    public String getName() {
        return CbasStatement.LINK_CREATE.name();
    }

    /**
     * Every path that returns gives PostTransactionActions.NOOP, so a create never queues work for
     * after the transaction.
     */
    @Override
    protected PostTransactionActions doOperation(ICcApplicationContext appCtx, MetadataProvider metadataProvider,
            IWarningCollector warningCollector, Link link) throws AlgebricksException, HyracksDataException {
        if (link != null) {
            if (ifNotExists) {
                // Ok, we'll honor the user's request that they not complain if
                // the link already exists...
                return PostTransactionActions.NOOP;
            }
            // Without IF NOT EXISTS, an existing link is an error that carries its qualified name.
            throw new AnalyticsAlgebricksException(ErrorCode.LINK_EXISTS, getSourceLocation(),
                    link.getFullyQualifiedDisplayName());
        }
        SourceLocation sourceLoc = getSourceLocation();
        IAnalyticsApplicationContext cbAppCtx = (IAnalyticsApplicationContext) appCtx;
        // The WITH record is parsed and validated against the link type before any reference is
        // built, so bad options fail before authentication, registration or any write.
        AdmObjectNode withClause = parseWithClause(record, sourceLoc);
        LinkUtils.validate(linkType, withClause);
        ILinkReference linkRef =
                createLinkReference(dataverseName, linkName, linkType, withClause, sourceLoc, cbAppCtx, null);
        // Authentication runs before addEntity, so a link that fails it is never stored.
        linkRef.authenticate(sourceLoc, warningCollector);
        // The reference is registered and its details are saved only after authentication has
        // passed. The link entity itself is added last.
        cbAppCtx.getLinkRepository().register(linkRef.getLink(), linkRef);
        linkRef.getLinkDetails().markDirty();
        CBMetadataUtil.saveLinkDetails(linkRef, cbAppCtx.getNsServerHelper());
        MetadataManager.INSTANCE.addEntity(metadataProvider.getMetadataTxnContext(), linkRef.getLink());
        return PostTransactionActions.NOOP;
    }
}
