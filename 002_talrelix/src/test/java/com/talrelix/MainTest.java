/*
 * Runs Main.main against a local /token endpoint to check the OAuth exchange. It first posts an
 * authorization_code grant and, if that is refused, a refresh_token grant carrying the old token,
 * then writes the new tokens to the file. The handler decodes each form body into forms in arrival
 * order. It answers with the JSON a test stored in answers under that grant type, or with a 400
 * invalid_grant when there is none. Tests fill answers before calling run.
 */
package com.talrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class MainTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private final List<Map<String, String>> forms = new ArrayList<>();
    private final Map<String, String> answers = new HashMap<>();
    private File out;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            Map<String, String> form = new HashMap<>();
            // The \A delimiter makes next() return the whole request body as one token, which is
            // then split into name=value pairs and URL-decoded.
            for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            forms.add(form);
            String answer = answers.get(form.get("grant_type"));
            byte[] body = (answer != null ? answer : "{\"error\":\"invalid_grant\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer != null ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        out = new File(folder.getRoot(), "tokens.txt");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void run() {
        // The argument order is client id, secret, redirect URI, token endpoint, authorization
        // code, old refresh token and output path.
        Main.main(new String[] {"ID", "SECRET", "http://localhost/back",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/token", "CODE", "OLD", out.getPath()});
    }

    private String written() throws Exception {
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void codeGrantWritesTokens() throws Exception {
        answers.put("authorization_code", "{\"access_token\":\"A1\",\"refresh_token\":\"R1\",\"expires_in\":14400}");
        run();
        // The access token comes first, then the refresh token, each followed by CRLF, and
        // expires_in is not written.
        assertEquals("A1\r\nR1\r\n", written());
        Map<String, String> form = forms.get(0);
        assertEquals("authorization_code", form.get("grant_type"));
        assertEquals("CODE", form.get("code"));
        assertEquals("ID", form.get("client_id"));
        assertEquals("SECRET", form.get("client_secret"));
        assertEquals("http://localhost/back", form.get("redirect_uri"));
    }

    @Test
    public void refusedCodeFallsBackToRefreshGrant() throws Exception {
        answers.put("refresh_token", "{\"access_token\":\"A2\",\"refresh_token\":\"R2\",\"expires_in\":14400}");
        run();
        assertEquals("A2\r\nR2\r\n", written());
        assertEquals(2, forms.size());
        assertEquals("refresh_token", forms.get(1).get("grant_type"));
        assertEquals("OLD", forms.get(1).get("refresh_token"));
    }

    @Test
    public void bothRefusedPrintTheErrorAndWriteNoFile() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is swapped to capture what Main prints, and it is restored in finally so that
        // a failing run cannot leave later output going into this buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            run();
        } finally {
            System.setOut(console);
        }
        assertEquals(2, forms.size());
        assertFalse(out.exists());
        // The printed text is expected to be just the error field from the 400 body.
        assertEquals("invalid_grant", printed.toString().trim());
    }
}
