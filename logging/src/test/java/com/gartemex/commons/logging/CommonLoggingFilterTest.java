/*
 * Runs CommonLoggingFilter in an embedded Jetty server in front of an echo servlet and uses a list
 * appender on the filter's logger to check the exact lines it logs. Three paths carry the filter
 * with different init parameters: plain, merged request and response, and total time with a body
 * limit. Each test posts a body with HttpURLConnection, expects it echoed back unchanged and
 * compares the joined log messages. The server starts once per class, and captured events are
 * cleared before each test so each test sees only its own lines.
 */
package com.gartemex.commons.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class CommonLoggingFilterTest {

    /**
     * Holds every event logged through CommonLoggingFilter's logger, in order, for logLines to
     * read.
     */
    private static final ListAppender<ILoggingEvent> logs = new ListAppender<>();

    private static Server server;

    // echoes through getReader and getWriter, with no flush
    public static class EchoServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Set before getWriter because the writer's charset is fixed when the writer is first
            // made.
            resp.setCharacterEncoding("UTF-8");
            // There is no flush, yet the expected response log lines hold the full body, so text
            // the servlet leaves unflushed must still be logged.
            resp.getWriter().print(req.getReader().lines().collect(Collectors.joining("\n")));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        // The root level of INFO lets the filter's events through; the appender must be started,
        // because logback appenders that are not started drop events.
        logs.start();
        ((Logger) LoggerFactory.getLogger(CommonLoggingFilter.class)).addAppender(logs);

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(EchoServlet.class, "/*");
        addFilter(context, "/plain/*");
        addFilter(context, "/merge/*").setInitParameter("mergeRequestAndResponse", "true");
        FilterHolder timed = addFilter(context, "/timed/*");
        timed.setInitParameter("totalTime", "true");
        // The spaces around 8 check that the value is trimmed; the 9-byte body sent to this path
        // is over that limit.
        timed.setInitParameter("ignoreBodySize", " 8 ");
        // Port 0 lets the system pick a free port, which post reads back from the connector.
        server = new Server(0);
        server.setHandler(context);
        server.start();
    }

    private static FilterHolder addFilter(ServletContextHandler context, String path) {
        FilterHolder holder = new FilterHolder(CommonLoggingFilter.class);
        context.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST));
        return holder;
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void clearLogs() {
        logs.list.clear();
    }

    private String post(String path, String contentType, String body) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Sending output makes HttpURLConnection issue a POST, which EchoServlet handles.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // Lines are joined with \n, so a trailing line break from the server would be dropped;
            // the echo sends none.
            return in.lines().collect(Collectors.joining("\n"));
        }
    }

    private String logLines() {
        // Messages are joined with "|", so each expected string lists the log lines in order.
        return logs.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.joining("|"));
    }

    @Test
    public void logsRequestAndResponseWhileServletAndClientSeeTheBody() throws Exception {
        String body = "{\"name\":\"张三\",\"age\":30}";
        assertEquals(body, post("/plain/users?id=7", "application/json; charset=UTF-8", body));
        // The request line carries method, path and query; the UTF-8 charset in the content type
        // lets the Chinese characters in the body arrive intact.
        assertEquals("Request POST /plain/users?id=7 for " + body + "|Response POST /plain/users?id=7 to " + body,
                logLines());
    }

    @Test
    public void mergeLogsOneLine() throws Exception {
        post("/merge/a", "text/plain; charset=UTF-8", "ping");
        // With merging on, a single Response line holds both the request body and the response
        // body.
        assertEquals("Response POST /merge/a for ping to ping", logLines());
    }

    @Test
    public void totalTimeAddsALineAndBodiesOverTheTrimmedLimitPrintEmpty() throws Exception {
        assertEquals("123456789", post("/timed/a", "text/plain; charset=UTF-8", "123456789"));
        String lines = logLines();
        // Both bodies are 9 bytes, over the trimmed limit of 8, so each logs as {}; the total-time
        // line adds the elapsed milliseconds and repeats the request line.
        assertTrue(lines, lines.matches("Request POST /timed/a for \\{}\\|Response POST /timed/a to \\{}"
                + "\\|TotalTime \\d+ ms Request POST /timed/a for \\{}"));
    }

    @Test
    public void imageBodyPrintsEmpty() throws Exception {
        post("/plain/img", "image/png", "abc");
        // An image/png body logs as {} although it is only three bytes long.
        assertTrue(logLines().startsWith("Request POST /plain/img for {}|"));
    }
}
