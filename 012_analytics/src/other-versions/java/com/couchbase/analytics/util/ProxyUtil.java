/*
 * Builds a ServletRegistry whose single servlet exists only to carry a set of path patterns, so
 * request URIs can later be tested against them. genProxyRegistry creates and fills the registry,
 * and matches asks it whether a servlet is registered for a given URI.
 */
package com.couchbase.analytics.util;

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

    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private ProxyUtil() {
        throw new AssertionError("should not be instantiated");
    }

    /**
     * Generate a proxy registry for the given path patterns
     *
     * @param servletPaths
     *            path patterns the proxy should intercept.
     * @return the servlet registry
     */
    public static ServletRegistry genProxyRegistry(List<String> servletPaths) {
        LOGGER.debug("servlet paths: {}", servletPaths);
        ServletRegistry servletRegistry = new ServletRegistry();
        // placeholder servlet used only for path matching; it never handles requests
        servletRegistry.register(new IServlet() {
            @Override
            public String[] getPaths() {
                // Converts the caller's list to an array on each call.
                return servletPaths.toArray(new String[0]);
            }

            @Override
            public ConcurrentMap<String, Object> ctx() {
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
        });
        return servletRegistry;
    }

    /**
     * Returns true when the registry resolves any servlet for the URI.
     */
    public static boolean matches(ServletRegistry registry, String uri) {
        // A null registry counts as matching every URI, so matches(null, "/x") returns true.
        return registry == null || registry.getServlet(uri) != null;
    }
}
