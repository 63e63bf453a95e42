/*
 * Names the converter type from ByteBuf raw records to DcpRecord values.
 */
package com.couchbase.analytics.input;

import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;

import org.apache.asterix.external.api.IRecordConverter;

public interface IRecordToDcpRecord extends IRecordConverter<ByteBuf, DcpRecord> {
}
