/*
 * Reads a per-node log file line by line and turns each line into one JSON record. Lines that
 * parse as JSON pass through unchanged; other lines are wrapped in an object holding an issue
 * message and the escaped line as details. hasNext reads the next line into a field that next then
 * consumes, so callers must alternate hasNext and next.
 */
package com.couchbase.analytics.functions.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.asterix.app.function.FunctionReader;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.external.input.record.CharArrayRecord;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.util.CleanupUtils;

public class DcpIngestionFailureReporterReader extends FunctionReader {

    private static final String ISSUE_FIELD_NAME = "issue";
    private static final String DETAILS_FIELD_NAME = "details";
    private BufferedReader bufferedReader;
    private String line;

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final StringBuilder stringBuilder = new StringBuilder();

    DcpIngestionFailureReporterReader(int partitionNumber, String path) throws HyracksDataException {
        Path logsPath = Paths.get(path, "analytics_dcp_failed_ingestion.log");
        try {
            // A missing or zero-length file leaves bufferedReader null, so hasNext returns false
            // at once and the partition yields no records.
            if (Files.exists(logsPath) && logsPath.toFile().length() > 0) {
                bufferedReader = Files.newBufferedReader(logsPath, StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            throw HyracksDataException.create(ex);
        }
    }

    @Override
    public boolean hasNext() throws IOException {
        try {
            if (bufferedReader == null) {
                return false;
            }
            line = bufferedReader.readLine();
            if (line == null) {
                // Reaching end of file closes the reader here, so a fully read log releases its
                // file handle without another call.
                CleanupUtils.close(bufferedReader, null);
            }
            return line != null;
        } catch (IOException e) {
            CleanupUtils.close(bufferedReader, null);
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public IRawRecord<char[]> next() throws IOException {
        try {
            final CharArrayRecord record = new CharArrayRecord();
            try {
                // Parsing only checks the line; the parsed tree is discarded and the original text
                // is emitted.
                objectMapper.readTree(line);
            } catch (Exception ex) {
                // line is not valid JSON: wrap it in an object that reports the issue
                stringBuilder.setLength(0);
                String issue = ErrorCode.FAILED_TO_PARSE_MALFORMED_LOG_RECORD.errorMessage();
                // For a line such as abc this builds {"issue":"<message>","details":"abc"};
                // escapeJson turns a quote in the line into \" so the details value stays valid
                // JSON.
                stringBuilder.append("{\"").append(ISSUE_FIELD_NAME).append("\":\"").append(issue).append("\"");
                stringBuilder.append(",\"").append(DETAILS_FIELD_NAME).append("\":\"");
                stringBuilder.append(StringEscapeUtils.escapeJson(line)).append("\"}");
                record.append(stringBuilder.toString().toCharArray());
                record.endRecord();
                return record;
            }
            record.append(line.toCharArray());
            record.endRecord();
            return record;
        } catch (Exception ex) {
            // Any failure while building the record closes the log before rethrowing as
            // HyracksDataException.
            CleanupUtils.close(bufferedReader, null);
            throw HyracksDataException.create(ex);
        }
    }
}
