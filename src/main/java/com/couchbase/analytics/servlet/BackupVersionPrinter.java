/*
 * Writes an integer field named version into a query response, for use as a header printer;
 * getName returns the same name that print writes.
 */
package com.couchbase.analytics.servlet;

import java.io.PrintWriter;

import org.apache.asterix.api.http.server.ResultUtil;
import org.apache.asterix.common.api.IResponseFieldPrinter;

public class BackupVersionPrinter implements IResponseFieldPrinter {
    public static final String FIELD_NAME = "version";
    private final int version;

    public BackupVersionPrinter(int version) {
        this.version = version;
    }

    @Override
    public void print(PrintWriter pw) {
        ResultUtil.printField(pw, FIELD_NAME, version, false);
    }

    @Override
    public String getName() {
        return FIELD_NAME;
    }
}
