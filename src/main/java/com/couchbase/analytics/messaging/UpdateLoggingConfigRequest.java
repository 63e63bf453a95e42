/*
 * Message run on an NC that applies the carried logging configuration text through
 * LoggingUtil.apply; an IOException from applying it is rethrown as HyracksDataException.
 */
package com.couchbase.analytics.messaging;

import com.couchbase.analytics.util.LoggingUtil;

import java.io.IOException;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class UpdateLoggingConfigRequest implements INcAddressedMessage {
    private static final long serialVersionUID = 8125284402121260107L;

    /**
     * Passed unchanged to LoggingUtil.apply.
     */
    private final String config;

    public UpdateLoggingConfigRequest(String config) {
        this.config = config;
    }

    @Override
    public void handle(INcApplicationContext appCtx) throws HyracksDataException {
        try {
            LoggingUtil.apply(config);
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }
}
