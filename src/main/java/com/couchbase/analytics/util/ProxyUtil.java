/*
 * Builds a servlet registry that serves only as a path matcher for deciding which request URIs
 * qualify for proxying. genProxyRegistry registers a single placeholder servlet under every given
 * path. matches then asks the registry for a servlet by URI. The placeholder never handles
 * requests, and its context and handler methods throw if called.
 */
package com.couchbase.analytics.util;

import io.netty.handler.codec.http.HttpMethod;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.hyracks.http.api.IServlet;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.ServletRegistry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProxyUtil {
    private static final Logger LOGGER = LogManager.getLogger();

    private ProxyUtil() {
        throw new AssertionError("should not be instantiated");
    }

    public static ServletRegistry genProxyRegistry(List<String> servletPaths) {
        LOGGER.debug("servlet paths: {}", servletPaths);
        final ServletRegistry registry = new ServletRegistry();
        registry.register(new IServlet() {
            @Override
            public String[] getPaths() {
                // Converts the configured path list into the array form the servlet interface
                // expects.
                return servletPaths.toArray(new String[0]);
            }

            @Override
            public ConcurrentMap<String, Object> ctx() {
                // The placeholder has no context because it exists only for path lookup.
                throw new UnsupportedOperationException();
            }

            @Override
            public void handle(IServletRequest request, IServletResponse response) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String toString() {
                return "Proxyable Placeholder";
            }

            @Override
            public boolean ignoresQueryParameters(HttpMethod method) {
                return false;
            }
        });
        return registry;
    }

    public static boolean matches(ServletRegistry registry, String uri) {
        // A null registry means no path filter, so every URI matches; otherwise a URI matches only
        // when the registry resolves it to the placeholder.
        return registry == null || registry.getServlet(uri) != null;
    }
}
