/*
 * Hands out CBSQLPPParser instances for query strings or readers. The factory reports the standard
 * SQL++ language identifier, so it answers for that language.
 */
package com.couchbase.analytics.lang.parser;

import java.io.Reader;

import org.apache.asterix.lang.common.base.IParser;
import org.apache.asterix.lang.common.base.IParserFactory;
import org.apache.asterix.lang.sqlpp.parser.SqlppParserFactory;

public class CBParserFactory implements IParserFactory {

    @Override
    public IParser createParser(String query) {
        return (new CBSQLPPParser(query));
    }

    @Override
    public IParser createParser(Reader reader) {
        return (new CBSQLPPParser(reader));
    }

    @Override
    public String getLanguage() {
        return SqlppParserFactory.SQLPP;
    }

}
