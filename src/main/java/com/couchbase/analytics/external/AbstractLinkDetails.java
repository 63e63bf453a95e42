/*
 * Base for link details that keeps a synchronized dirty flag, which markDirty sets and resetDirty
 * clears, plus a helper for masking secrets.
 */
package com.couchbase.analytics.external;

public abstract class AbstractLinkDetails implements ILinkDetails {
    private boolean dirty;

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized void markDirty() {
        dirty = true;
    }

    public synchronized void resetDirty() {
        dirty = false;
    }

    /**
     * A five-character secret becomes '<redacted 5 chars>', so only its length reaches logs.
     */
    static String maskSensitiveString(String sensitive) {
        return sensitive == null ? "null" : "'<redacted " + sensitive.length() + " chars>'";
    }
}
