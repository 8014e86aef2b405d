/*
 * Each test starts embedded Jetty through start, sends one request through send, then inspects
 * what LorvoRixFilter.getStore returned at two points: inside the servlet, saved into store, and
 * after the filter chain returns, saved into storeAfterRequest. start places a capturing filter
 * ahead of the filter under test, so the capture happens only after that filter has finished. The
 * static fields are written on Jetty request threads and read on the test thread, and tearDown
 * clears the global LorvoRix configuration so that no test sees another test's config.
 */
package io.lorvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.lorvorix.web.LorvoRixFilter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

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

    /**
     * Written by the servlet during the request; volatile so the test thread sees the value once
     * the response has arrived.
     */
    private static volatile Map store;
    /**
     * Written after the whole chain returns; the GET test expects null here, meaning the store is
     * not visible outside the request.
     */
    private static volatile Map storeAfterRequest;
    private Server server;

    /**
     * server stays null when a test fails before start; shutdown runs either way, so a config set
     * by one test cannot leak into the next.
     */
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
        // Stopping the server destroys the filter, and the test then expects the static config to
        // be cleared.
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

    @Test
    public void getStoresRequestAndAssignsNewTrackerId() throws Exception {
        final String url = start(new FilterHolder(LorvoRixFilter.class));
        // The repeated x parameter is expected as the list ["1", "2"], and the XMLHttpRequest
        // header is expected to set xhr to true.
        final HttpURLConnection connection = send("GET", url + "/a/b?x=1&x=2", null,
                "Referer", "http://example.test/", "X-Requested-With", "XMLHttpRequest");
        final Map request = (Map) store.get("request");

        assertTrue(store.get("server_software").toString().contains("jetty"));
        assertEquals(url + "/a/b?x=1&x=2", request.get("url"));
        assertEquals("/a/b", request.get("path"));
        assertEquals("GET", request.get("method"));
        assertEquals(true, request.get("xhr"));
        assertEquals(false, request.get("ssl"));
        assertEquals("http://example.test/", request.get("referrer"));
        assertEquals(Arrays.asList("1", "2"), ((Map) request.get("get_params")).get("x"));
        // UUID.fromString throws unless the id is a UUID, and toString yields its canonical form,
        // which the Set-Cookie value must start with.
        final String id = UUID.fromString(store.get("session_tracker_id").toString()).toString();
        assertTrue(connection.getHeaderField("Set-Cookie").startsWith("lorvorix_tracker_id=" + id));
        assertNull(storeAfterRequest);
    }

    @Test
    public void postStoresParamsAndKeepsTrackerId() throws Exception {
        final String url = start(new FilterHolder(LorvoRixFilter.class));
        final HttpURLConnection connection = send("POST", url + "/form", "p=1",
                "Cookie", "lorvorix_tracker_id=abc", "X-Forwarded-Proto", "https");
        final Map request = (Map) store.get("request");

        assertEquals(Arrays.asList("1"), ((Map) request.get("post_params")).get("p"));
        assertEquals(true, request.get("ssl"));
        assertEquals("abc", store.get("session_tracker_id"));
        assertTrue(connection.getHeaderField("Set-Cookie").startsWith("lorvorix_tracker_id=abc"));
        // Header names are lowercased before matching so the check does not depend on their
        // casing; the request headers must keep accept but drop host, user-agent and cookie.
        final String headers = ((Map) request.get("headers")).keySet().toString().toLowerCase();
        assertTrue(headers, headers.contains("accept") && !headers.contains("host")
                && !headers.contains("user-agent") && !headers.contains("cookie"));
    }

    @Test
    public void emptyTrackerIdCookieGetsNewId() throws Exception {
        final String url = start(new FilterHolder(LorvoRixFilter.class));
        send("GET", url, null, "Cookie", "lorvorix_tracker_id=");

        UUID.fromString(store.get("session_tracker_id").toString());
    }

    private String start(final FilterHolder filter) throws Exception {
        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        // Registered before the filter under test, so it wraps it and reads the store only after
        // that filter's doFilter has returned.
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
        // No port was set on the connector, so Jetty picks a free one, and getLocalPort reports it
        // after start.
        return "http://localhost:" + connector.getLocalPort();
    }

    private static HttpURLConnection send(final String method, final String url, final String body,
                                          final String... headers) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // headers holds name and value pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // setDoOutput must come before getOutputStream, which otherwise throws
            // ProtocolException.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // getResponseCode sends the request and waits for the answer, so any error from the filter
        // or the servlet fails the test here.
        assertEquals(200, connection.getResponseCode());
        return connection;
    }
}
