package com.couchbase.analytics.external;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface ILinkDetails {
    /**
     * Is the link details dirty?
     *
     * @return {@code true} if the link details has been marked dirty since the flag was last reset
     */
    @JsonIgnore
    boolean isDirty();

    /**
     * Marks the link details dirty
     */
    void markDirty();

    /**
     * Resets the dirty flag on the link details
     */
    void resetDirty();
}
