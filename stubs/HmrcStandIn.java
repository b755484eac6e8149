/*
 * Stand-in for HMRC's OAuth token endpoint and VAT obligations endpoint, for running the two
 * programs on this machine. Not the real service: it issues its own random tokens and computes
 * obligations from the request. Start with: java stubs/HmrcStandIn.java PORT (listens on 127.0.0.1).
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HmrcStandIn {
    private static final Pattern OBLIGATIONS = Pattern.compile(".*/organisations/vat/[^/]+/obligations");
    private static final String INVALID_GRANT = "{\"error\":\"invalid_grant\"}";

    private static final Set<String> usedCodes = new HashSet<>();
    private static final Set<String> refreshTokens = new HashSet<>();
    private static final Set<String> accessTokens = new HashSet<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/oauth/token", HmrcStandIn::token);
        server.createContext("/", HmrcStandIn::obligations);
        server.start();
        System.out.println("Listening on 127.0.0.1:" + args[0]);
    }

    private static synchronized void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = String.valueOf(form.get("grant_type"));
        String code = form.getOrDefault("code", "");
        // The client id, secret and redirect URI in the form are never checked in this stub, so
        // any client is accepted. A real OAuth token endpoint authenticates the client and matches
        // the redirect URI that was given with the code.
        boolean accepted = grant.equals("authorization_code") ? !code.isEmpty() && usedCodes.add(code)
                : grant.equals("refresh_token") && refreshTokens.remove(form.get("refresh_token"));
        if (!accepted) {
            send(exchange, 400, INVALID_GRANT);
            return;
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        // Access tokens are kept until the process ends, so in this stub one stays usable past the
        // 14400 seconds of expires_in it is issued with. The real service refuses it once that
        // time has passed.
        accessTokens.add(access);
        refreshTokens.add(refresh);
        send(exchange, 200, String.format("{\"access_token\":\"%s\",\"refresh_token\":\"%s\","
                + "\"token_type\":\"bearer\",\"expires_in\":14400}", access, refresh));
    }

    private static synchronized void obligations(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET") || !OBLIGATIONS.matcher(exchange.getRequestURI().getPath()).matches()) {
            send(exchange, 404, "{\"code\":\"NOT_FOUND\",\"message\":\"No such resource\"}");
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7))) {
            send(exchange, 401, "{\"code\":\"UNAUTHORIZED\",\"message\":\"Unknown access token\"}");
            return;
        }
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        LocalDate from;
        LocalDate to;
        try {
            from = LocalDate.parse(String.valueOf(query.get("from")));
            to = LocalDate.parse(String.valueOf(query.get("to")));
        } catch (DateTimeParseException ex) {
            send(exchange, 400, "{\"code\":\"INVALID_DATE\",\"message\":\"from and to must be dates YYYY-MM-DD\"}");
            return;
        }
        String scenario = exchange.getRequestHeaders().getFirst("Gov-Test-Scenario");
        boolean monthly = scenario != null && scenario.startsWith("MONTHLY");
        int months = monthly ? 1 : 3;
        String wanted = query.get("status");
        LocalDate today = LocalDate.now();
        StringBuilder entries = new StringBuilder();
        LocalDate start = from.withDayOfMonth(1).minusMonths((from.getMonthValue() - 1) % months);
        for (; !start.isAfter(to); start = start.plusMonths(months)) {
            LocalDate end = start.plusMonths(months).minusDays(1);
            LocalDate due = end.plusMonths(1).plusDays(7);
            String status = due.isBefore(today) ? "F" : "O";
            if (wanted != null && !wanted.equals(status)) {
                continue;
            }
            String periodKey = String.format("%02d%c%02d", start.getYear() % 100, monthly ? 'M' : 'Q',
                    (start.getMonthValue() - 1) / months + 1);
            entries.append(entries.length() == 0 ? "" : ",")
                    .append(String.format("{\"periodKey\":\"%s\",\"start\":\"%s\",\"end\":\"%s\",\"due\":\"%s\",\"status\":\"%s\"",
                            periodKey, start, end, due, status))
                    .append(status.equals("F") ? ",\"received\":\"" + due + "\"}" : "}");
        }
        send(exchange, 200, "{\"obligations\":[" + entries + "]}");
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
