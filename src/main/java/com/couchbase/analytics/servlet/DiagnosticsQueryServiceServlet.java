package com.couchbase.analytics.servlet;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.common.api.IApplicationContext;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.hyracks.http.api.IServletRequest;

/**
 * Analytics query service servlet that also answers GET requests; the library's query service handles them the
 * same way as POST requests.
 */
public class DiagnosticsQueryServiceServlet extends AnalyticsQueryServiceServlet {

    public DiagnosticsQueryServiceServlet(ConcurrentMap<String, Object> ctx, IApplicationContext appCtx,
            ILangExtension.Language queryLanguage, ILangCompilationProvider compilationProvider,
            Function<IServletRequest, Map<String, String>> optionalParamProvider, String... paths) {
        // The superclass takes the paths before the application context, unlike this constructor's
        // order.
        super(ctx, paths, appCtx, queryLanguage, compilationProvider, optionalParamProvider);
    }
}
