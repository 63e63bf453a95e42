package com.couchbase.analytics.lang;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;

import java.io.Serializable;
import java.util.Collections;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.lang.common.expression.RecordConstructor;
import org.apache.asterix.lang.common.util.LangRecordParseUtil;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * Runs inside the provider's current metadata transaction. It neither begins nor commits one.
 */
public class CreateLinkStatement extends LinkDdlStatement {

    private final RecordConstructor record;
    private final boolean ifNotExists;

    public CreateLinkStatement(String dataverseName, String linkName, RecordConstructor record, boolean ifNotExists) {
        super(dataverseName, linkName);
        this.record = record;
        this.ifNotExists = ifNotExists;
    }

    @Override
    protected void doOperation(ICcApplicationContext appCtx, MetadataProvider metadataProvider)
            throws AlgebricksException, HyracksDataException {
        Link link = CBMetadataUtil.getLink(metadataProvider.getMetadataTxnContext(), dataverseName, linkName);
        if (link != null) {
            if (ifNotExists) {
                // Ok, we'll honor the user's request that they not complain if
                // the link already exists...
                return;
            }
            // Without IF NOT EXISTS, an existing link is an error that carries its qualified name.
            throw new AnalyticsHyracksException(26, new Serializable[] { link.getFullyQualifiedName() });
        }

        link = new Link(dataverseName, linkName, LangRecordParseUtil.parseRecord(record, Collections.emptyList()));
        INsServerHelper helper = ((IAnalyticsApplicationContext) appCtx).getNsServerHelper();
        // Authentication runs before addEntity, so a link that fails it is never stored.
        link.authenticate(helper);
        MetadataManager.INSTANCE.addEntity(metadataProvider.getMetadataTxnContext(), link);
    }
}
