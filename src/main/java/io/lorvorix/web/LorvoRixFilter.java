package io.lorvorix.web;

import io.lorvorix.Config;
import io.lorvorix.LorvoRix;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Filter that collects request-specific data.
 */
public class LorvoRixFilter implements Filter {

    private static final ThreadLocal<Map> STORE = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final String TRACKER_NAME = "lorvorix_tracker_id";


    /**
     * Method returns ThreadLocal map, populated with request-specific data.
     *
     * @return ThreadLocal Map
     */
    public static Map getStore() {
        // Returns null on any thread that is not inside doFilter.
        return STORE.get();
    }

    /**
     * The servlet container instantiates the filter with this constructor, and init supplies the
     * configuration.
     */
    public LorvoRixFilter() {
    }

    /**
     * Constructor for the Filter instance. Filter receives LorvoRix API
     * configuration.
     *
     * @param config LorvoRix configuration
     */
    public LorvoRixFilter(final Config config) {
        LorvoRix.configure(config);
    }

    /**
     * Method initializes and configures LorvoRix API client.
     */
    public void init(final FilterConfig filterConfig) throws ServletException {

        // filter init parameters
        final String accountToken = filterConfig.getInitParameter("accountToken");
        final String spaceName = filterConfig.getInitParameter("spaceName");
        final String environmentName = filterConfig.getInitParameter("environmentName");

        // LorvoRix API initial configuration
        if (accountToken != null) {
            final Config config = Config.builder(accountToken, spaceName, environmentName)
                    .build();

            // Without an accountToken, init leaves any configuration from the constructor in
            // place.
            LorvoRix.configure(config);
        }
    }

    /**
     * Method sets up request-specific data in the thread-local store
     * for the duration of the request.
     */
    @Override
    public void doFilter(final ServletRequest req,
                         final ServletResponse res,
                         final FilterChain chain) throws IOException, ServletException {
        // A new map is created per request, so data is never shared between requests.
        final Map<String, Object> store = new HashMap<>();
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;

        // set map with request data for the ThreadLocal
        STORE.set(store);
        // REQUEST must be set before the helper calls below, because each helper reads the request
        // from the thread-local and would fail on a missing value.
        REQUEST.set(request);

        // store server name
        store.put("server_software", request.getServletContext().getServerInfo());

        // store session id from cookie (assign new if it's empty or first visit)
        storeTrackerId();

        // store request-specific data
        storeRequestData();

        // store tracker ID in the cookie
        response.addCookie(new Cookie(TRACKER_NAME, store.get("session_tracker_id").toString()));

        // keep going
        try {
            // The cookie is added before the chain runs, while the response is not yet committed
            // and headers can still be set.
            chain.doFilter(req, res);
        } finally {
            // clear the map, also when the chain throws
            STORE.remove();
            // Both thread-locals are removed even when the chain throws, so a pooled worker thread
            // never carries one request's data into the next. getStore() returns null again
            // afterwards.
            REQUEST.remove();
        }
    }

    /**
     * Method shuts down the LorvoRix API client.
     */
    @Override
    public void destroy() {
        LorvoRix.shutdown();
    }


    /**
     * Method stores tracker id into the LorvoRix store.
     */
    private void storeTrackerId() {
        final HttpServletRequest request = REQUEST.get();
        final Map store = STORE.get();
        String value = null;

        if (request.getCookies() != null) {
            for (final Cookie cookie : request.getCookies()) {
                if (TRACKER_NAME.equals(cookie.getName())) {
                    value = cookie.getValue();
                }
            }
        }
        // A missing or empty cookie gets a new random UUID, stored as a UUID object, which is why
        // doFilter calls toString() on it. If several cookies share the name, the last one wins.
        store.put("session_tracker_id", (value == null || value.isEmpty()) ? UUID.randomUUID() : value);
    }


    /**
     * Method stores request-specific data into LorvoRix store.
     */
    private void storeRequestData() {
        final HttpServletRequest request = REQUEST.get();
        final Map store = STORE.get();
        final Map<String, Object> data = new HashMap<>();
        data.put("url", getFullUrl());
        data.put("ssl", httpsRequest());
        data.put("host", request.getServerName());
        data.put("port", request.getServerPort());
        data.put("path", request.getRequestURI());
        data.put("referrer", request.getHeader("Referer"));
        data.put("method", request.getMethod());
        data.put("xhr", "XMLHttpRequest".equals(request.getHeader("X-Requested-With")));
        data.put("userAgent", request.getHeader("User-Agent"));
        data.put("ip", request.getRemoteAddr());
        data.put("headers", getHeaders());

        // add get or post params
        if (request.getMethod().equals("POST")) {
            data.put("post_params", getParams());
        } else {
            data.put("get_params", getParams());
        }

        store.put("request", data);
    }

    /**
     * Method returns headers from current request.
     *
     * @return map with headers
     */
    private Map<String, String> getHeaders() {
        final HttpServletRequest request = REQUEST.get();
        final Map<String, String> headers = new HashMap<>();
        final String[] skipHeaders = {"host", "user-agent", "cookie"};
        Enumeration<String> headerNames = request.getHeaderNames();

        while (headerNames.hasMoreElements()) {
            final String headerName = headerNames.nextElement();

            // skip headers that are stored separately or not collected
            if (Arrays.stream(skipHeaders).anyMatch(headerName::equalsIgnoreCase)) {
                continue;
            }

            headers.put(headerName, request.getHeader(headerName));
        }

        return headers;
    }

    /**
     * Method returns request parameters.
     *
     * @return map with request parameters
     */
    private Map<String, List<String>> getParams() {
        final HttpServletRequest request = REQUEST.get();
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, String[]> parameterMap = request.getParameterMap();

        for (final Map.Entry<String, String[]> param : parameterMap.entrySet()) {
            // Parameters that have no values are left out of the result.
            if (param.getValue() == null || param.getValue().length <= 0) {
                continue;
            }

            params.put(param.getKey(), Arrays.asList(param.getValue()));
        }
        return params;
    }

    /**
     * Method returns whether the request was made over HTTPS, either directly
     * or as reported by the X-Forwarded-Proto header.
     *
     * @return boolean
     */
    private boolean httpsRequest() {
        final HttpServletRequest request = REQUEST.get();
        // The forwarded header is checked first so that TLS ending at a proxy still counts as
        // HTTPS. Both checks match only lower-case "https".
        if ("https".equals(request.getHeader("X-Forwarded-Proto"))) {
            return true;
        }

        if ("https".equals(request.getScheme())) {
            return true;
        }

        return false;
    }

    /**
     * Get full request URL with GET parameters (if any is provided).
     */
    public String getFullUrl() {
        final HttpServletRequest request = REQUEST.get();
        final StringBuilder requestUrl = new StringBuilder(request.getRequestURL().toString());
        final String queryString = request.getQueryString();

        if (queryString == null) {
            return requestUrl.toString();
        }

        return requestUrl.append('?').append(queryString).toString();
    }
}
