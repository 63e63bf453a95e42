/*
 * Store of link details by fully qualified link name: register adds details, resolve finds them
 * for a link type (possibly throwing), and invalidate targets one name.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.external.ILinkDetails;

import org.apache.hyracks.api.exceptions.HyracksDataException;

public interface ILinkDetailsStore {

    void register(LinkFullyQualifiedName linkName, ILinkDetails linkDetails);

    ILinkDetails resolve(LinkFullyQualifiedName linkName, Link.LinkType linkType) throws HyracksDataException;

    void invalidate(LinkFullyQualifiedName cvLinkName);

}
