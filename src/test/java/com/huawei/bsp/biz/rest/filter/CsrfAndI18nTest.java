/*
 * Runs CSRFFilter and ResourceROAListener in a Jetty context at /app with two ROA contexts and
 * sends real HTTP requests to them. Session s1 holds csrf value tok1 and s2 has none. The tests
 * show GET passing untouched, modifying methods passing only with a matching roarand value, and
 * rejections answered by a login redirect or, for XMLHttpRequest calls, by 401.
 */
package com.huawei.bsp.biz.rest.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.TestEnv;
import com.huawei.bsp.biz.rest.gapi.impl.ResourceROAListener;
import com.huawei.bsp.biz.util.SessionUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CSRFFilter and the i18n script of ResourceService, in a web app on Jetty over HTTP.
 */
class CsrfAndI18nTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static Server server;

    private static String app;

    @BeforeAll
    static void start() throws Exception {
        TestEnv.init();
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/app");
        // Comma-separated: both contexts serve i18n, while any other context gives 404.
        context.setInitParameter("ResourceROAContextPath", "/ctxA,/ctxB");
        context.addEventListener(new ResourceROAListener());
        context.addFilter(CSRFFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server = TestEnv.startServer(context);
        app = TestEnv.baseUrl(server) + "/app";
        // Sessions are set up directly in the session service and picked by the JSESSIONID cookie
        // of a request.
        SessionUtil.setSessionAttr("s1", "csrf", "tok1");
        SessionUtil.setSessionAttr("s2", "other", "x");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> send(String method, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(app + path))
            .method(method, HttpRequest.BodyPublishers.noBody());
        if (headers.length > 0) {
            // headers takes name-value pairs and rejects an empty array, hence the guard.
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @SuppressWarnings("unchecked")
    private static Set<String> keys(String script) throws Exception {
        // Cuts the JSON object literal out of the script, from just after "var e=" (6 characters)
        // up to ",d;for", and parses it to get the message keys.
        String json = script.substring(script.indexOf("var e=") + 6, script.indexOf(",d;for"));
        return new ObjectMapper().readValue(json, Map.class).keySet();
    }

    @Test
    void passesGetAndVerifiedPutOnly() throws Exception {
        // passed requests reach the dispatcher, where the i18n resource has no PUT (405)
        assertEquals(200, send("GET", "/rest/ctxA/i18n").statusCode());
        // 405 shows that the PUT got past the filter: s1's tok1 matched the roarand header, and
        // the dispatcher then rejected the method.
        assertEquals(405, send("PUT", "/rest/ctxA/i18n", "Cookie", "JSESSIONID=s1", "roarand", "tok1").statusCode());
        // A mismatched token with X-Requested-With set gets 401 from the filter itself.
        assertEquals(401, send("PUT", "/rest/ctxA/i18n", "Cookie", "JSESSIONID=s1", "roarand", "bad",
            "X-Requested-With", "XMLHttpRequest").statusCode());
    }

    @Test
    void takesRoarandFromParameterOnlyWithoutHeader() throws Exception {
        // With no roarand header the query parameter is checked, and tok1 matches; when a header
        // is present it is used instead, so the bad header causes the redirect even though the
        // parameter is right.
        assertEquals(405, send("PUT", "/rest/ctxA/i18n?roarand=tok1", "Cookie", "JSESSIONID=s1").statusCode());
        assertEquals(302, send("PUT", "/rest/ctxA/i18n?roarand=tok1", "Cookie", "JSESSIONID=s1",
            "roarand", "bad").statusCode());
    }

    @Test
    void rejectsWithLoginRedirectOr401() throws Exception {
        // POST is checked like PUT; without the XMLHttpRequest header the rejection is a 302 to
        // the app's /login.
        HttpResponse<String> redirect = send("POST", "/rest/ctxA/i18n", "Cookie", "JSESSIONID=s1", "roarand", "bad");
        assertEquals(302, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").orElse("").endsWith("/app/login"));
        // With no cookie there is no session, so even the right token fails, and the 401 body
        // carries the login message.
        HttpResponse<String> xhr = send("POST", "/rest/ctxA/i18n", "roarand", "tok1",
            "X-Requested-With", "XMLHttpRequest");
        assertEquals(401, xhr.statusCode());
        assertTrue(xhr.body().contains("please login first!"));
        // a session the session service does not know, and one without a csrf value
        assertEquals(401, send("PUT", "/rest/ctxA/i18n", "Cookie", "JSESSIONID=nosuch", "roarand", "tok1",
            "X-Requested-With", "XMLHttpRequest").statusCode());
        assertEquals(401, send("PUT", "/rest/ctxA/i18n", "Cookie", "JSESSIONID=s2", "roarand", "tok1",
            "X-Requested-With", "XMLHttpRequest").statusCode());
    }

    @Test
    void servesScriptOfRequestedApps() throws Exception {
        // noapp adds no keys and causes no error; app3.only is absent because app3 was not
        // requested.
        HttpResponse<String> rsp = send("GET", "/rest/ctxA/i18n?apps=app1,app2,noapp");
        assertEquals(200, rsp.statusCode());
        assertTrue(rsp.headers().firstValue("Content-Type").orElse("").startsWith("application/x-javascript"));
        assertEquals(Set.of("app1.title", "common.ok", "app2.title"), keys(rsp.body()));
        assertTrue(rsp.body().contains("\"app2.title\":\"Titel zwei \u00e4\""));
        assertTrue(rsp.body().contains("getLocale:function(){return '" + Locale.getDefault() + "';}"));
    }

    @Test
    void servesEveryAppForBlankOrMissingAppsOnEachContext() throws Exception {
        Set<String> all = Set.of("app1.title", "common.ok", "app2.title", "app3.only");
        // A blank apps value, %20, is treated like a missing one and yields every app's keys.
        assertEquals(all, keys(send("GET", "/rest/ctxB/i18n?apps=%20").body()));
        assertEquals(all, keys(send("GET", "/rest/ctxB/i18n").body()));
        // ctxC is not among the configured contexts, so it has no i18n resource.
        assertEquals(404, send("GET", "/rest/ctxC/i18n").statusCode());
    }
}
