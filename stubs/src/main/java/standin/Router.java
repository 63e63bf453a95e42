// Stand-in for the cluster manager and its launcher, not the real ones: the route registry.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Maps a method and a path to a handler. A pattern ending in "/*" matches the path itself and
 * everything below it; any other pattern matches the path exactly. The first match wins, in the
 * order of registration.
 */
public class Router implements HttpHandler {

    @FunctionalInterface
    public interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    private static final class Route {
        final String method;
        final String pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }

        boolean matches(String m, String path) {
            if (!method.equals("*") && !method.equals(m)) {
                return false;
            }
            if (pattern.endsWith("/*")) {
                String base = pattern.substring(0, pattern.length() - 2);
                return path.equals(base) || path.startsWith(base + "/");
            }
            return path.equals(pattern);
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Cluster cluster;

    public Router(Cluster cluster) {
        this.cluster = cluster;
    }

    public synchronized void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        Exchange exchange = new Exchange(httpExchange, cluster);
        try {
            String path = httpExchange.getRequestURI().getPath();
            String method = httpExchange.getRequestMethod();
            Route found = null;
            synchronized (this) {
                for (Route route : routes) {
                    if (route.matches(method, path)) {
                        found = route;
                        break;
                    }
                }
            }
            if (found == null) {
                exchange.send(404, "text/plain", "not found: " + method + " " + path);
            } else {
                found.handler.handle(exchange);
            }
        } catch (IOException e) {
            // the client went away (e.g. a stream was closed)
        } catch (RuntimeException e) {
            exchange.sendQuietly(500, e.toString());
        } finally {
            httpExchange.close();
        }
    }
}
