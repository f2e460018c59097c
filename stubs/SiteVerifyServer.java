/*
 * Stand-in for the verification service, which can't be reached from here. Not part of the library.
 * Start: java stubs/SiteVerifyServer.java PORT SECRET TOKEN...   (PORT 0 takes any free port)
 * It listens on loopback, prints its port on the first line, then one line per request with the
 * form fields that it received. Each TOKEN passes once; a second use gets timeout-or-duplicate.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SiteVerifyServer {

    public static void main(String[] args) throws IOException {
        String secret = args[1];
        Set<String> tokens = new HashSet<String>(Arrays.asList(args).subList(2, args.length));
        Set<String> used = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/recaptcha/api/siteverify", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "");
                return;
            }
            Map<String, String> form = parseForm(exchange.getRequestBody());
            String sentSecret = form.get("secret");
            String token = form.get("response");
            System.out.println("secret=" + sentSecret + " response=" + token + " remoteip=" + form.get("remoteip"));
            List<String> codes = new ArrayList<String>();
            if (sentSecret == null || sentSecret.isEmpty()) {
                codes.add("missing-input-secret");
            } else if (!sentSecret.equals(secret)) {
                codes.add("invalid-input-secret");
            }
            if (token == null || token.isEmpty()) {
                codes.add("missing-input-response");
            } else if (!tokens.contains(token)) {
                codes.add("invalid-input-response");
            } else if (!used.add(token)) {
                codes.add("timeout-or-duplicate");
            }
            // The body holds only success and, on failure, error-codes, whereas the public
            // service's answer also carries fields such as challenge_ts and hostname.
            String json = "{\"success\": " + codes.isEmpty();
            if (!codes.isEmpty()) {
                json += ", \"error-codes\": [\"" + String.join("\", \"", codes) + "\"]";
            }
            reply(exchange, 200, json + "}");
        });
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], "UTF-8"),
                        parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : null);
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
