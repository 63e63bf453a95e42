/*
 * Wraps a Link and forwards its name, dataverse and display-name queries to it, so subclasses only
 * add link details and validation. Equality and hashing both key on the link's fully qualified
 * name. Because equals also compares the concrete class, references of two different subclasses
 * never compare equal, even for the same link name.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.external.ILinkReference;

import java.util.Objects;

import org.apache.asterix.common.metadata.DataverseName;

public abstract class AbstractLinkReference implements ILinkReference {

  protected final Link link;

  public AbstractLinkReference(Link link) {
    this.link = link;
  }

  @Override
  public Link getLink() {
    return link;
  }

  @Override
  public DataverseName getDataverseName() {
    return link.getDataverseName();
  }

  @Override
  public String getLinkName() {
    return link.getLinkName();
  }

  public LinkFullyQualifiedName getFullyQualifiedName() {
    return link.getName();
  }

  @Override
  public String getFullyQualifiedDisplayName() {
    return link.getFullyQualifiedDisplayName();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AbstractLinkReference that = (AbstractLinkReference) o;
    // Only the name is compared, so the details held by a subclass play no part in equality.
    return link.getName().equals(that.link.getName());
  }

  @Override
  public int hashCode() {
    return Objects.hash(link.getName());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{"
        + "name='" + getFullyQualifiedDisplayName() + '\''
        + ", details=" + getLinkDetails()
        + '}';
  }
}
