package io.lorvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import io.lorvorix.web.LorvoRixFilter;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

/**
 * Runs LorvoRixFilter in embedded Jetty, as a servlet container does.
 */
public class LorvoRixFilterTest {

    private static volatile Map store;
    private static volatile Map storeAfterRequest;
    private Server server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        LorvoRix.shutdown();
    }

    @Test
    public void configuredFromInitParametersUntilDestroyed() throws Exception {
        final FilterHolder filter = new FilterHolder(LorvoRixFilter.class);
        filter.setInitParameter("accountToken", "token");
        filter.setInitParameter("spaceName", "space");
        filter.setInitParameter("environmentName", "env");
        start(filter);

        assertEquals("token", LorvoRix.config.accountToken);
        assertEquals("space", LorvoRix.config.spaceName);
        assertEquals("env", LorvoRix.config.environmentName);
        server.stop();
        assertNull(LorvoRix.config);
    }

    @Test
    public void configInCodeKeptWithoutAccountToken() throws Exception {
        final Config config = Config.builder("token", "space", "env").build();
        final FilterHolder filter = new FilterHolder(new LorvoRixFilter(config));
        filter.setInitParameter("spaceName", "other");
        start(filter);

        assertSame(config, LorvoRix.config);
    }

    private String start(final FilterHolder filter) throws Exception {
        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(new Filter() {
            public void init(final FilterConfig config) {
            }

            public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
                    throws IOException, ServletException {
                chain.doFilter(req, res);
                storeAfterRequest = LorvoRixFilter.getStore();
            }

            public void destroy() {
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(final HttpServletRequest req, final HttpServletResponse res) {
                store = LorvoRixFilter.getStore();
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        return "http://localhost:" + connector.getLocalPort();
    }
}
