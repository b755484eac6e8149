/*
 * Runs Main.main against an in-process HTTP server on a loopback port. It checks that the response
 * body is written to the file named by the third argument, and that a bearer token and the
 * Gov-Client headers are sent. Each test gets a fresh server, started before and stopped after it.
 * The handler stores the last request's headers in seen, which the assertions read once run
 * returns.
 */
package com.talrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

public class MainTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private Headers seen;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // This is overwritten on every request, so the assertions only ever see the headers of
            // the most recent call.
            seen = exchange.getRequestHeaders();
            byte[] body = "{\"obligations\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String run(String uri) throws Exception {
        File out = new File(folder.getRoot(), "out.txt");
        // The arguments are the request URI, the access token and the output path, in that order.
        Main.main(new String[] {uri, "TOKEN", out.getPath()});
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesBodyAndSendsTokenAndClientHeaders() throws Exception {
        assertEquals("{\"obligations\":[]}", run(base + "/organisations/vat/1/obligations"));
        assertEquals("Bearer TOKEN", seen.getFirst("Authorization"));
        assertEquals("DESKTOP_APP_DIRECT", seen.getFirst("Gov-Client-Connection-Method"));
        assertEquals("os=user123", seen.getFirst("Gov-Client-User-IDs"));
        // Only the format is checked, because the timezone, screen size and OS depend on the
        // machine running the test.
        assertTrue(seen.getFirst("Gov-Client-Timezone").matches("UTC[+-]\\d\\d:\\d\\d"));
        assertTrue(seen.getFirst("Gov-Client-Screens").matches("width=\\d+&height=\\d+"));
        String os = System.getProperty("os.name").split(" ")[0];
        assertEquals(os + "/" + System.getProperty("os.version"), seen.getFirst("Gov-Client-User-Agent"));
        assertNull(seen.getFirst("Gov-Test-Scenario"));
    }

    @Test
    public void testApiUriSendsScenarioHeader() throws Exception {
        run(base + "/test-api/organisations/vat/1/obligations");
        assertEquals("MONTHLY_THREE_MET", seen.getFirst("Gov-Test-Scenario"));
    }

    @Test
    public void failedCallWritesItsMessage() throws Exception {
        int port;
        // The socket is closed when the block ends, so the port is free but nothing listens on it
        // and the connection is refused. The message written to the file is expected to name that
        // port.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertTrue(run("http://127.0.0.1:" + port + "/x").contains(String.valueOf(port)));
    }

    @Test
    public void tooFewArgumentsWriteNoFile() {
        File out = new File(folder.getRoot(), "out.txt");
        // Only two arguments are passed instead of three, and no output file may be created.
        Main.main(new String[] {base, out.getPath()});
        assertFalse(out.exists());
    }
}
