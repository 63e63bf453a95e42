/*
 * Delegates to the AsterixDB SQL++ ExpressionToVariableUtil and converts its parser exceptions
 * into this package's parser exception types. Both methods pass raiseError through. When
 * raiseError is true, the library's SqlppParseException becomes this package's SqlppParseException
 * with its source location kept, and its ParseException becomes a ParseException that carries the
 * message only. When raiseError is false, these exceptions are swallowed and null is returned.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.lang.parser.ParseException;

import org.apache.asterix.lang.common.base.Expression;
import org.apache.asterix.lang.common.expression.VariableExpr;
import org.apache.asterix.lang.sqlpp.parser.SqlppParseException;

public class ExpressionToVariableUtil {
    public static String getGeneratedIdentifier(Expression expr, boolean raiseError) throws ParseException {
        try {
            return org.apache.asterix.lang.sqlpp.util.ExpressionToVariableUtil.getGeneratedIdentifier(expr, raiseError);
        } catch (SqlppParseException e) {
            if (raiseError) {
                throw new com.couchbase.analytics.lang.parser.SqlppParseException(e.getSourceLocation(), e.getMessage());
            }
        } catch (org.apache.asterix.lang.sqlpp.parser.ParseException e) {
            if (raiseError) {
                throw new ParseException(e.getMessage());
            }
        }
        // Reached only after a parse exception was caught with raiseError false. A normal result
        // from the delegate is returned unchanged above.
        return null;
    }

    public static VariableExpr getGeneratedVariable(Expression expr, boolean raiseError) throws ParseException {
        try {
            return org.apache.asterix.lang.sqlpp.util.ExpressionToVariableUtil.getGeneratedVariable(expr, raiseError);
        } catch (SqlppParseException e) {
            if (raiseError) {
                throw new com.couchbase.analytics.lang.parser.SqlppParseException(e.getSourceLocation(), e.getMessage());
            }
        } catch (org.apache.asterix.lang.sqlpp.parser.ParseException e) {
            if (raiseError) {
                throw new ParseException(e.getMessage());
            }
        }
        // As in getGeneratedIdentifier, null means a parse exception was swallowed because
        // raiseError was false.
        return null;
    }
}
