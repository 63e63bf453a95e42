/*
 * Drops a link's metadata entity after three checks: the name is not "Local", the link exists, and
 * no shadow dataset still uses it. doOperation does the lookups and the delete through the
 * metadata transaction context held by the MetadataProvider, so all of them happen in the caller's
 * one transaction. toString builds the list of blocking dataset names that goes into the error.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.ShadowDataset;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.function.Function;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class DropLinkStatement extends LinkDdlStatement {

    /**
     * When true, a link that does not exist makes the drop return quietly instead of throwing.
     */
    private final boolean ifExists;

    public DropLinkStatement(String dataverseName, String linkName, boolean ifExists) {
        super(dataverseName, linkName);
        this.ifExists = ifExists;
    }

    @Override
    protected void doOperation(ICcApplicationContext appCtx, MetadataProvider metadataProvider)
            throws RemoteException, HyracksDataException, AlgebricksException {
        // "Local" is refused before any metadata lookup, so it is rejected even when such a link
        // exists.
        if ("Local".equals(linkName)) {
            throw new AnalyticsHyracksException(31);
        }
        Link link = CBMetadataUtil.getLink(metadataProvider.getMetadataTxnContext(), dataverseName, linkName);
        if (link == null) {
            if (ifExists) {
                return;
            }
            throw new AnalyticsHyracksException(27,
                    new Serializable[] { Link.getFullyQualifiedName(dataverseName, linkName) });
        }
        List<ShadowDataset> linkedDatasets =
                CBMetadataUtil.getLinkedDatasets(metadataProvider.getMetadataTxnContext(), link);
        // Any linked dataset blocks the drop, and the link stays in place. The error carries the
        // link's qualified name and the datasets' names.
        if (!linkedDatasets.isEmpty()) {
            throw new AnalyticsHyracksException(28,
                    new Serializable[] { Link.getFullyQualifiedName(dataverseName, linkName),
                            toString(linkedDatasets, Dataset::getFullyQualifiedName) });
        }
        MetadataManager.INSTANCE.deleteEntity(metadataProvider.getMetadataTxnContext(), link);
    }

    /**
     * Joins the mapped elements inside brackets with ", ". For example, names "d.a" and "d.b" give
     * "[d.a, d.b]", and an empty list gives "[]".
     */
    public static <T> String toString(List<T> list, Function<T, String> function) {
        StringBuilder str = new StringBuilder();
        str.append('[');
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                str.append(", ");
            }
            str.append(function.apply(list.get(i)));
        }
        str.append(']');
        return str.toString();
    }
}
