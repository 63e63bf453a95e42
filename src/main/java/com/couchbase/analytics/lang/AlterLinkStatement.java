/*
 * Changes the settings of an existing link that is not active. doOperation receives the link, or
 * null, and rejects a missing or active link before changing anything. It then parses the record,
 * validates it against the link's type, and builds a new link reference with the old one at hand.
 * Finally it authenticates the new reference, registers it, saves its details and upserts the new
 * link into metadata within the provider's transaction.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.util.LinkUtils;

import java.io.Serializable;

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

public final class AlterLinkStatement extends LinkDdlStatement {
    private final RecordConstructor record;

    public AlterLinkStatement(DataverseName dataverseName, String linkName, RecordConstructor record) {
        super(dataverseName, linkName);
        this.record = record;
    }

    @Override
    public String getName() {
        return CbasStatement.LINK_ALTER.name();
    }

    @Override
    protected PostTransactionActions doOperation(ICcApplicationContext appCtx, MetadataProvider metadataProvider,
            IWarningCollector warningCollector, Link link) throws HyracksDataException, AlgebricksException {
        SourceLocation sourceLoc = getSourceLocation();
        // Null means no link with this dataverse and name was found.
        if (link == null) {
            throw new AnalyticsAlgebricksException(ErrorCode.LINK_DOES_NOT_EXIST, sourceLoc,
                    Link.getFullyQualifiedDisplayName(dataverseName, linkName));
        }
        // An active link is rejected here, before any reference is built or stored.
        if (CBMetadataUtil.isLinkActive(link, metadataProvider.getMetadataTxnContext(), appCtx)) {
            throw new AnalyticsAlgebricksException(ErrorCode.CANNOT_OPERATE_ON_ACTIVE_LINK, sourceLoc);
        }
        IAnalyticsApplicationContext cbAppCtx = (IAnalyticsApplicationContext) appCtx;
        // The current reference is read before the new one is created, and it is handed to
        // createLinkReference.
        ILinkReference oldLinkRef = CBMetadataUtil.getLinkReference(link, cbAppCtx);
        AdmObjectNode withClause = parseWithClause(record, sourceLoc);
        LinkUtils.validate(link.getType(), withClause);
        ILinkReference newLinkRef = createLinkReference(link.getDataverseName(), link.getLinkName(), link.getType(),
                withClause, sourceLoc, cbAppCtx, oldLinkRef);
        Link newLink = newLinkRef.getLink();
        // Authentication comes before registering and saving, so if it throws, the repository and
        // stored details are left as they were.
        newLinkRef.authenticate(sourceLoc, warningCollector);
        // The repository entry for the existing link now points at the new reference.
        cbAppCtx.getLinkRepository().register(link, newLinkRef);
        // The details are marked dirty just before saveLinkDetails stores them through the NS
        // server helper.
        newLinkRef.getLinkDetails().markDirty();
        CBMetadataUtil.saveLinkDetails(newLinkRef, cbAppCtx.getNsServerHelper());
        MetadataManager.INSTANCE.upsertEntity(metadataProvider.getMetadataTxnContext(), newLink);
        // Nothing remains to do after the transaction.
        return PostTransactionActions.NOOP;
    }
}
