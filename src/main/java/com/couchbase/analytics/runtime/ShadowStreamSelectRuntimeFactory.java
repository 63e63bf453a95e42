/*
 * Wraps an existing stream-select factory so that its runtime keeps rejected tuples as missing
 * instead of dropping them, and reports tuples whose condition throws. of() copies the wrapped
 * factory's settings and forces retainMissing on. Each runtime then evaluates the condition per
 * tuple: a tuple that passes is appended, projected or whole, and a tuple that fails or throws
 * goes down the missing path. For a throwing tuple, the key in field 2 is also logged, as a
 * warning and, when enabled, as a JSON line on the failure logger.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.util.LoggingUtil;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.asterix.dataflow.data.nontagged.MissingWriterFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.hyracks.algebricks.data.IBinaryBooleanInspector;
import org.apache.hyracks.algebricks.data.IBinaryBooleanInspectorFactory;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.algebricks.runtime.operators.base.AbstractOneInputOneOutputOneFramePushRuntime;
import org.apache.hyracks.algebricks.runtime.operators.std.StreamSelectRuntimeFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.dataflow.value.IMissingWriterFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShadowStreamSelectRuntimeFactory extends StreamSelectRuntimeFactory {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Tuple field read as the document key; its first byte is a type tag followed by a UTF-8
     * string.
     */
    private static final int PRIMARY_KEY_FIELD_INDEX = 2;
    private final String datasetName;
    /**
     * Separate logger for the structured failure records, checked against the DCP ingestion
     * failure level.
     */
    private static final Logger FAILED_INGESTION_LOGGER = LogManager.getLogger("DcpIngestionFailureLogger");

    private ShadowStreamSelectRuntimeFactory(IScalarEvaluatorFactory cond, int[] projectionList,
            IBinaryBooleanInspectorFactory binaryBooleanInspectorFactory, boolean retainMissing,
            int missingPlaceholderVariableIndex, IMissingWriterFactory missingWriterFactory, String datasetName) {
        super(cond, projectionList, binaryBooleanInspectorFactory, retainMissing, missingPlaceholderVariableIndex,
                missingWriterFactory);
        this.datasetName = datasetName;
    }

    /**
     * Copies every setting from the given factory, then forces retainMissing on with placeholder
     * index 0. Rejected and failed tuples are therefore passed on as missing rather than dropped,
     * written by the factory's missing writer (or the plain one when the select had none).
     */
    public static ShadowStreamSelectRuntimeFactory of(String datasetName,
            StreamSelectRuntimeFactory streamSelectRuntimeFactory) {
        ShadowStreamSelectRuntimeFactory shadowStreamSelectRuntimeFactory =
                new ShadowStreamSelectRuntimeFactory(streamSelectRuntimeFactory.getCond(),
                        streamSelectRuntimeFactory.getProjectionList(),
                        streamSelectRuntimeFactory.getBinaryBooleanInspectorFactory(),
                        streamSelectRuntimeFactory.isRetainMissing(),
                        streamSelectRuntimeFactory.getMissingPlaceholderVariableIndex(),
                        streamSelectRuntimeFactory.getMissingWriterFactory() != null
                                ? streamSelectRuntimeFactory.getMissingWriterFactory()
                                : MissingWriterFactory.INSTANCE,
                        datasetName);
        // Override the inherited value of retain missing values.
        shadowStreamSelectRuntimeFactory.retainMissing(true, 0);
        return shadowStreamSelectRuntimeFactory;
    }

    @Override
    public AbstractOneInputOneOutputOneFramePushRuntime createOneOutputPushRuntime(IHyracksTaskContext ctx) {
        // Each runtime gets its own boolean inspector from the factory.
        IBinaryBooleanInspector bbi = binaryBooleanInspectorFactory.createBinaryBooleanInspector(ctx);
        return new ShadowStreamSelectRuntime(ctx, bbi);
    }

    /**
     * Inner, non-static runtime, so it reads datasetName and the other factory settings directly.
     */
    public class ShadowStreamSelectRuntime extends StreamSelectRuntime {
        private final UTF8StringPointable primaryKeyPointable;
        private static final String DATASET_NAME_FIELD_NAME = "dataset";
        private static final String ID_FIELD_NAME = "id";
        private static final String REASON_FIELD_NAME = "reason";
        private static final String TIMESTAMP_FIELD_NAME = "timestamp";
        /**
         * Reused for every failure record and cleared before each use.
         */
        private final StringBuilder stringBuilder = new StringBuilder();

        ShadowStreamSelectRuntime(IHyracksTaskContext ctx, IBinaryBooleanInspector bbi) {
            super(ctx, bbi);
            this.primaryKeyPointable = new UTF8StringPointable();
        }

        @Override
        public void nextFrame(ByteBuffer buffer) throws HyracksDataException {
            tAccess.reset(buffer);
            int nTuple = tAccess.getTupleCount();
            for (int t = 0; t < nTuple; t++) {
                // Reset for each tuple, so one tuple's failure does not affect the next.
                boolean evalFailed = false;
                tRef.reset(tAccess, t);
                try {
                    eval.evaluate(tRef, p);
                } catch (Exception e) {
                    evalFailed = true;
                    // Extract the failed key
                    logFailedKey(e);
                }

                // The order matters: when evaluation threw, p may still hold the previous tuple's
                // result, so it must not be inspected.
                if (evalFailed || !bbi.getBooleanValue(p.getByteArray(), p.getStartOffset(), p.getLength())) {
                    // of() turns retainMissing on, so rejected and failed tuples are kept as
                    // missing.
                    if (retainMissing) {
                        retainMissingTuple(t);
                    }
                } else {
                    if (projectionList != null) {
                        appendProjectionToFrame(t, projectionList);
                    } else {
                        appendTupleToFrame(t);
                    }
                }
            }
        }

        private void logFailedKey(Exception e) {
            // The +1 and -1 skip the tag byte: a 6-byte field at offset 100 becomes a 5-byte
            // string from 101.
            int fieldStartWithoutTag = tRef.getFieldStart(PRIMARY_KEY_FIELD_INDEX) + 1;
            int fieldLengthWithoutTag = tRef.getFieldLength(PRIMARY_KEY_FIELD_INDEX) - 1;
            primaryKeyPointable.set(tRef.getFieldData(PRIMARY_KEY_FIELD_INDEX), fieldStartWithoutTag,
                    fieldLengthWithoutTag);

            if (LOGGER.isWarnEnabled()) {
                // The key is passed through redaction for the warning, while the dataset name and
                // the exception text are not.
                LOGGER.warn("failed to process document with key {} on dataset {} due to {}",
                        LogRedactionUtil.userData(primaryKeyPointable.toString()), datasetName, String.valueOf(e));
            }

            // The JSON record is built only when the failure logger accepts that level.
            if (!FAILED_INGESTION_LOGGER.isEnabled(LoggingUtil.DCP_INGESTION_FAILURE_LOGGING_LEVEL)) {
                return;
            }

            String id = primaryKeyPointable.toString();
            String reason = String.valueOf(e);
            stringBuilder.setLength(0);
            // Builds one line of the form {"dataset":"…","id":"…","reason":"…","timestamp":"…"},
            // with each value JSON-escaped so quotes in keys or messages cannot break the object.
            stringBuilder.append("{\"").append(DATASET_NAME_FIELD_NAME).append("\":\"")
                    .append(StringEscapeUtils.escapeJson(datasetName)).append("\"");
            stringBuilder.append(",\"").append(ID_FIELD_NAME).append("\":\"").append(StringEscapeUtils.escapeJson(id))
                    .append("\"");
            stringBuilder.append(",\"").append(REASON_FIELD_NAME).append("\":\"")
                    .append(StringEscapeUtils.escapeJson(reason)).append("\"");
            // Local time with no zone or offset, in ISO date-time form.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
            stringBuilder.append(",\"").append(TIMESTAMP_FIELD_NAME).append("\":\"")
                    .append(StringEscapeUtils.escapeJson(timestamp)).append("\"}");
            FAILED_INGESTION_LOGGER.log(LoggingUtil.DCP_INGESTION_FAILURE_LOGGING_LEVEL, stringBuilder.toString());
        }
    }
}
