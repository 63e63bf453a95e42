/*
 * Holds the Azure Blob details of a link and stores them as JSON through the server helper. The
 * constructor accepts only links of type AZURE_BLOB. The manager and DCP-read permission checks
 * throw UnsupportedOperationException for any input, while authenticate and validateOnConnect
 * return without doing anything.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.external.IAzureLinkDetails;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;

public final class AzureLinkReference extends AbstractLinkReference {

  private final IAzureLinkDetails linkDetails;

  public AzureLinkReference(Link link, IAzureLinkDetails linkDetails) {
    super(link);
    // A link of any other type fails with just its type name as the message, and a null link fails
    // here on getType.
    if (link.getType() != Link.LinkType.AZURE_BLOB) {
      throw new IllegalArgumentException(String.valueOf(link.getType()));
    }
    this.linkDetails = linkDetails;
  }

  @Override
  public IAzureLinkDetails getLinkDetails() {
    return linkDetails;
  }

  @Override
  public void validateManagerPermission(User perspectiveUser, String bucketName) throws HyracksDataException {
    throw new UnsupportedOperationException();
  }

  public void validateDcpReadPermission(User perspectiveUser, String bucketName) throws HyracksDataException {
    throw new UnsupportedOperationException();
  }

  public void validateDcpReadPermission(User perspectiveUser, String bucketName, String scope, String collection)
      throws HyracksDataException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void authenticate(SourceLocation sourceLocation, IWarningCollector warningCollector) {
    // nothing for now
  }

  public void validateOnConnect(boolean retainInput, IWarningCollector warningCollector) {
    // nothing for now
  }

  /**
   * A new ObjectMapper is built on each call and serializes the details object with Jackson's
   * default bean mapping. Jackson's checked JsonProcessingException is rethrown as an unchecked
   * IllegalStateException that names the details.
   */
  public byte[] toJsonBytes() {
    try {
      return new ObjectMapper().writeValueAsBytes(linkDetails);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("unable to serialize link " + linkDetails, e);
    }
  }

  @Override
  public void saveLinkDetails(String path, INsServerHelper nsServerHelper)
      throws HyracksDataException {
    // The bytes come from toJsonBytes and are written at the given path, so a serialization
    // failure surfaces here as IllegalStateException and not as HyracksDataException.
    nsServerHelper.putSensitive(path, toJsonBytes());
  }
}
