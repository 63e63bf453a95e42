/*
 * Plugs Couchbase-specific components into the SQL++ compilation pipeline. It overrides the parser
 * factory, the optimizer rule set factory and the expression-to-plan translator factory. Each
 * getter builds a new factory on every call and keeps nothing between calls.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.compiler.provider.CBRuleSetFactory;
import com.couchbase.analytics.lang.parser.CBParserFactory;

import org.apache.asterix.algebra.base.ILangExpressionToPlanTranslatorFactory;
import org.apache.asterix.compiler.provider.IRuleSetFactory;
import org.apache.asterix.compiler.provider.SqlppCompilationProvider;
import org.apache.asterix.lang.common.base.IParserFactory;

public class CBCompilationProvider extends SqlppCompilationProvider {

    @Override
    public IParserFactory getParserFactory() {
        return new CBParserFactory();
    }

    @Override
    public IRuleSetFactory getRuleSetFactory() {
        return new CBRuleSetFactory();
    }

    @Override
    public ILangExpressionToPlanTranslatorFactory getExpressionToPlanTranslatorFactory() {
        // This factory produces translators that can reject non-functional functions during
        // translation.
        return new CBExpressionToPlanTranslatorFactory();
    }
}
