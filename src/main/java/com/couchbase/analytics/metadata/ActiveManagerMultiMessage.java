/*
 * Carries one message kind and payload to a node controller. When it is handled there, it becomes
 * one ActiveManagerMessage per runtime id, and each is submitted to that node's active manager.
 * The constructor rejects an empty id list, so handling always submits at least one message.
 */
package com.couchbase.analytics.metadata;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.asterix.active.ActiveManager;
import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.message.ActiveManagerMessage;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.CcIdentifiedMessage;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * Sends the specified {@link ActiveManagerMessage} to all of the specified
 * {@link ActiveRuntimeId} on the NC.
 */
public class ActiveManagerMultiMessage extends CcIdentifiedMessage implements INcAddressedMessage {

  private static final long serialVersionUID = 1L;
  private final ActiveManagerMessage.Kind kind;
  private final ActiveRuntimeId[] runtimeIds;
  private final Serializable payload;

  public ActiveManagerMultiMessage(ActiveManagerMessage.Kind kind,
      Serializable payload,
      ActiveRuntimeId... runtimeIds) {
    // Passing no ids, as in new ActiveManagerMultiMessage(kind, payload), fails here instead of
    // building a message that would do nothing.
    if (runtimeIds.length == 0) {
      throw new IllegalArgumentException("at least one runtimeId must be specified");
    }
    this.kind = kind;
    this.runtimeIds = runtimeIds;
    this.payload = payload;
  }

  public Serializable getPayload() {
    return payload;
  }

  public ActiveManagerMessage.Kind getKind() {
    return kind;
  }

  @Override
  public void handle(INcApplicationContext appCtx) throws HyracksDataException {
    // Every runtime gets the same kind and payload instance, and the cast requires the context's
    // active manager to be an ActiveManager.
    for (ActiveRuntimeId runtimeId : runtimeIds) {
      ((ActiveManager) appCtx.getActiveManager()).submit(new ActiveManagerMessage(kind, runtimeId, payload));
    }
  }

  @Override
  public String toString() {
    // The payload is left out of the string form.
    return getClass().getSimpleName() + "{kind=" + kind + ", runtimeIds=" + Arrays.toString(runtimeIds) + '}';
  }
}
