package io.lorvorix.example;

import io.lorvorix.web.LorvoRixFilter;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example host: runs LorvoRixFilter in Jetty, registered as a web.xml would,
 * and answers each request with the filter's store as text.
 */
public final class ExampleServer {

    private ExampleServer() {
    }

    /**
     * Starts the example on the port given as first argument, 8080 when none is given.
     *
     * @param args optional port
     * @throws Exception when the server cannot start
     */
    public static void main(final String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw NumberFormatException and the server
        // does not start.
        final Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        final ServletContextHandler context = new ServletContextHandler();
        // Only REQUEST dispatches pass the filter; forwards and includes do not.
        final FilterHolder filter = context.addFilter(LorvoRixFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameter("accountToken", "example-token");
        filter.setInitParameter("spaceName", "example-space");
        filter.setInitParameter("environmentName", "development");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(final HttpServletRequest req, final HttpServletResponse res) throws IOException {
                res.setContentType("text/plain");
                // Runs inside the filter chain, so the store of the current request is printed.
                res.getWriter().println(LorvoRixFilter.getStore());
            }
        }), "/*");
        server.setHandler(context);
        // Stops the server at JVM shutdown, so the filter is destroyed and its configuration
        // dropped.
        server.setStopAtShutdown(true);
        server.start();
        // Blocks main until the server stops.
        server.join();
    }
}
