/*
 * A metadata entity for a link, stored in the link extension dataset and keyed by dataverse and
 * link name, with its connection settings held in an open-field object. The open fields supply the
 * username, the password and a nodes array of host strings; getNodes parses that array into socket
 * addresses, and authenticate passes all three to the server helper. The link named Local is
 * treated as internal: authenticate returns at once for it, and isExternal is false only for it.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.util.NsServerUtil;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.asterix.metadata.api.ExtensionMetadataDatasetId;
import org.apache.asterix.metadata.api.IExtensionMetadataEntity;
import org.apache.asterix.object.base.AdmArrayNode;
import org.apache.asterix.object.base.AdmObjectNode;
import org.apache.asterix.object.base.AdmStringNode;
import org.apache.asterix.object.base.IAdmNode;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class Link implements IExtensionMetadataEntity {

    private static final long serialVersionUID = 1L;
    /**
     * Name of the internal link; both authenticate and isExternal compare against it.
     */
    public static final String LINK_LOCAL = "Local";

    private final String dataverseName;
    private final String name;
    /**
     * Holds the connection settings read by the getters; fields other than username, password and
     * nodes are kept but not read here.
     */
    private final AdmObjectNode openFields;

    public static final String KEY_USERNAME = "username";

    public static final String FIELD_NODES = "nodes";

    public Link(String dataverseName, String name, AdmObjectNode openFields) {
        this.dataverseName = dataverseName;
        this.name = name;
        this.openFields = openFields;
    }

    @Override
    public ExtensionMetadataDatasetId getDatasetId() {
        return CBMetadataIndexes.CB_LINK_DATASET_ID;
    }

    public String getDataverseName() {
        return dataverseName;
    }

    public String getName() {
        return name;
    }

    public AdmObjectNode getOpenFields() {
        return openFields;
    }

    public String getFullyQualifiedName() {
        return getFullyQualifiedName(dataverseName, name);
    }

    /**
     * Joins with a dot, so dataverse Default and link remote give Default.remote; it also serves
     * error messages before any Link exists.
     */
    public static String getFullyQualifiedName(String dataverseName, String linkName) {
        return dataverseName + '.' + linkName;
    }

    /**
     * Reads credentials and nodes on every call, so a missing or malformed nodes field raises its
     * error here rather than when the link is constructed.
     */
    public void authenticate(INsServerHelper helper) throws HyracksDataException {
        if (name.equals(LINK_LOCAL)) {
            return; // No authentication needed
        }

        String username = getOpenFields().getString(KEY_USERNAME);
        String password = getOpenFields().getString("password");
        List<InetSocketAddress> couchbaseNodes = getNodes(getOpenFields());
        helper.authenticate(username, password, couchbaseNodes);
    }

    public List<InetSocketAddress> getNodes() throws HyracksDataException {
        // An empty open-field object yields an empty list instead of the missing-field error that
        // the private overload would raise.
        return openFields.isEmpty() ? Collections.emptyList() : getNodes(openFields);
    }

    public String getUsername() throws HyracksDataException {
        return getOpenFields().getString(KEY_USERNAME);
    }

    public String getPassword() throws HyracksDataException {
        return getOpenFields().getString("password");
    }

    /**
     * Validation order: a missing nodes field raises code 1088, a non-array value raises 1089 with
     * the expected and actual types, and any non-string element raises 1090. Each element is
     * passed to NsServerUtil.parseHost together with the result list, and that list is returned
     * once every element has been handled.
     */
    private List<InetSocketAddress> getNodes(AdmObjectNode openFields) throws HyracksDataException {
        IAdmNode node = openFields.get(FIELD_NODES);
        if (node == null) {
            throw HyracksDataException.create(1088, FIELD_NODES);
        }
        if (!node.isArray()) {
            throw new AnalyticsHyracksException(1089,
                    new Serializable[] { FIELD_NODES, ATypeTag.ARRAY, node.getType() });
        }
        AdmArrayNode arrayNode = (AdmArrayNode) node;
        List<InetSocketAddress> nodes = new ArrayList<>(arrayNode.size());
        for (IAdmNode element : arrayNode) {
            if (element.getType() != ATypeTag.STRING) {
                throw HyracksDataException.create(1090, FIELD_NODES, ATypeTag.STRING, element.getType());
            }
            String address = ((AdmStringNode) element).get();
            NsServerUtil.parseHost(address, nodes);
        }

        return nodes;
    }

    public boolean isExternal() {
        // The comparison puts the constant first, so a null name counts as external here.
        return !LINK_LOCAL.equals(name);
    }

    @Override
    public String toString() {
        return "Link{" + "dataverseName='" + dataverseName + '\'' + ", name='" + name + '\'' + ", openFields="
                + openFields + '}';
    }
}
