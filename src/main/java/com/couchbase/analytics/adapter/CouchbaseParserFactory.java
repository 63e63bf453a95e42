/*
 * Registers the dcp-json format and creates a new CouchbaseParser for each task; that parser's
 * JSON parser uses its own open document type. configure writes the document and meta type names
 * ("value" and "meta") into the adapter configuration, replacing any values already there, and the
 * record and meta types passed in later are ignored.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.asterix.external.api.IRecordDataParserFactory;
import org.apache.asterix.om.types.ARecordType;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class CouchbaseParserFactory implements IRecordDataParserFactory<ByteBuf> {
    private static final long serialVersionUID = 1L;
    private static final List<String> formats = Collections.singletonList("dcp-json");

    @Override
    public void configure(Map<String, String> configuration) throws AlgebricksException {
        configuration.put("type-name", CouchbaseParser.DOCUMENT_TYPE_NAME);
        configuration.put("meta-type-name", CouchbaseParser.META_TYPE_NAME);
    }

    /**
     * Ignored, since the parser builds its own fully open document type.
     */
    @Override
    public void setRecordType(ARecordType recordType) {
    }

    @Override
    public void setMetaType(ARecordType metaType) {
    }

    @Override
    public Class<?> getRecordClass() {
        return ByteBuf.class;
    }

    @Override
    public CouchbaseParser createRecordParser(IHyracksTaskContext ctx) throws HyracksDataException {
        return new CouchbaseParser(ctx);
    }

    @Override
    public List<String> getParserFormats() {
        return formats;
    }
}
