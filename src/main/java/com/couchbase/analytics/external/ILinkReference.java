/*
 * Common contract for a resolved link. It covers the link's identity (Link entity, dataverse,
 * name, qualified name), authentication and JSON serialization. It also covers checks on connect
 * and for manager and DCP read permissions at bucket or collection level, and saving the link
 * details under an external name through a server helper.
 */
package com.couchbase.analytics.external;

import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.metadata.Link;

import org.apache.asterix.common.metadata.DataverseName;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;

public interface ILinkReference {
    void authenticate(SourceLocation sourceLoc, IWarningCollector warningCollector)
            throws HyracksDataException, AnalyticsAlgebricksException;

    /**
     * The default throws IllegalStateException, so only implementations that override it answer;
     * ICbRemoteLinkReference narrows the return type.
     */
    default ILinkDetails getLinkDetails() {
        throw new IllegalStateException();
    }

    byte[] toJsonBytes();

    Link getLink();

    DataverseName getDataverseName();

    String getLinkName();

    LinkFullyQualifiedName getFullyQualifiedName();

    /**
     * Built from getFullyQualifiedName, so implementations need only supply that.
     */
    default String getFullyQualifiedDisplayName() {
        return getFullyQualifiedName().getDisplayName();
    }

    void validateOnConnect(boolean isCreateBucketStatementActive, IWarningCollector warningCollector)
            throws HyracksDataException;

    void validateManagerPermission(User user, String verb) throws HyracksDataException;

    void validateDcpReadPermission(User user, String bucketName) throws HyracksDataException;

    void validateDcpReadPermission(User user, String bucketName, String scopeName, String collectionName)
            throws HyracksDataException;

    void saveLinkDetails(String externalName, INsServerHelper nsHelper) throws HyracksDataException;
}
