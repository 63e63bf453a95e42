/*
 * Turns each DCP record read from a shared DataInput into one ADM record, requiring every record
 * to be a single JSON object. The Jackson UTF-8 parser is built lazily on the first parse call and
 * kept across records. After a failure it is discarded, so the next call rebuilds it from the
 * stream's current position. Any exception passes through createException, which strips source
 * error components before the base class wraps it.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.io.IOContext;
import com.fasterxml.jackson.core.json.ByteSourceJsonBootstrapper;
import com.fasterxml.jackson.core.json.UTF8DataInputJsonParser;
import com.fasterxml.jackson.core.sym.ByteQuadsCanonicalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.external.api.IRecordDataParser;
import org.apache.asterix.external.parser.AbstractJsonDataParser;
import org.apache.asterix.external.parser.ParseException;
import org.apache.asterix.external.parser.jackson.ADMToken;
import org.apache.asterix.external.util.ExternalDataConstants;
import org.apache.asterix.om.types.ARecordType;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;

public class DcpJsonParser extends AbstractJsonDataParser implements IRecordDataParser<ByteBuf> {

    // default factory features for the symbol canonicalizer
    private static final int FACTORY_FEATURES = JsonFactory.Feature.collectDefaults();

    /**
     * Stream that every parser created here reads from, so successive records are pulled from
     * whatever the caller has placed in it.
     */
    private final DataInput recordStream;

    public DcpJsonParser(ARecordType recordType, JsonFactory jsonFactory, DataInput recordStream) {
        super(recordType, jsonFactory);
        this.recordStream = recordStream;
    }

    @Override
    public final boolean parse(IRawRecord<? extends ByteBuf> record, DataOutput out) throws HyracksDataException {
        try {
            // Null either before the first record or after a failed one, so a bad record never
            // leaves a parser behind in a broken state.
            if (jsonParser == null) {
                jsonParser = createJsonParser();
            }
            ADMToken token = nextToken();
            // A record starting with anything other than '{', such as '[' or a bare number, is
            // rejected; the error reports both the token found and the expected OBJECT_START.
            if (token != ADMToken.OBJECT_START) {
                throw new ParseException(ErrorCode.PARSER_DATA_PARSER_UNEXPECTED_TOKEN,
                        new Serializable[] { (Serializable) currentToken(), ADMToken.OBJECT_START });
            }
            parseObject(rootType, out);
            ((ReleasableJsonParser) jsonParser).releaseTextBuffer(); // cannot release input buffer because we don't own it
            return true;
        } catch (Exception e) {
            // Build the reformatted exception first, then drop the parser.
            HyracksDataException finalEx = createException(e);
            jsonParser = null; // causes parser to be recreated
            throw finalEx;
        }
    }

    protected ReleasableJsonParser createJsonParser() throws IOException {
        // The false flag marks the stream as not managed by the context, so parser cleanup does
        // not close it.
        final IOContext ctxt = new IOContext(jsonFactory._getBufferRecycler(), recordStream, false);
        // Consumes a UTF-8 BOM if present and returns the next byte, which the parser then uses as
        // its first input byte.
        int firstByte = ByteSourceJsonBootstrapper.skipUTF8BOM(recordStream);
        // Each recreated parser gets its own new symbol table rather than sharing one.
        final ByteQuadsCanonicalizer can = ByteQuadsCanonicalizer.createRoot().makeChild(FACTORY_FEATURES);
        return new ReleasableJsonParser(ctxt, can, firstByte);
    }

    @Override
    public void configure(Supplier<String> dataSourceName, LongSupplier lineNumber) {
        // Null suppliers are replaced with defaults, so later error reporting never needs null
        // checks.
        this.dataSourceName = dataSourceName == null ? ExternalDataConstants.EMPTY_STRING : dataSourceName;
        this.lineNumber = lineNumber == null ? ExternalDataConstants.NO_LINES : lineNumber;
    }

    @Override
    protected HyracksDataException createException(Exception e) {
        final Exception finalEx;
        if (e instanceof ParseException) {
            ParseException parseEx = (ParseException) e;
            // Uses the unformatted original message so formatting is not applied twice.
            finalEx = new Exception(AnalyticsError.stripSrcErrorComponent(parseEx, parseEx.getOriginalMessage()));
        } else if (e instanceof IFormattedException) {
            finalEx = new Exception(AnalyticsError.stripSrcErrorComponent(((IFormattedException) e)));
        } else {
            finalEx = e;
        }
        return super.createException(finalEx);
    }

    private class ReleasableJsonParser extends UTF8DataInputJsonParser {
        public ReleasableJsonParser(IOContext ctxt, ByteQuadsCanonicalizer can, int bufFirstByte) {
            super(ctxt, jsonFactory.getParserFeatures(), recordStream, jsonFactory.getCodec(), can, bufFirstByte);
        }

        void releaseTextBuffer() {
            // Empties the accumulated text so memory used by one record's strings is not held
            // until the next.
            _textBuffer.resetWithEmpty();
        }
    }

}
