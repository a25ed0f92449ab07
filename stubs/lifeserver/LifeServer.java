/*
 * Stand-in for the life server, the outside service that API.kt talks to. A small HTTP server on
 * this machine (the lifeserver_url setting points at it) that keeps its accounts and registered
 * products in memory:
 *   POST /accounts            {"deviceId": ...}     -> 200 {"token": ...}, or 400 without a deviceId
 *   POST /products/standalone Authorization: Bearer -> 200 for a token it issued, 401 for any other
 */
package lifeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LifeServer {

    public static final int PORT = 18090;

    /** Token -> device id of the account it was issued to. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Product id -> token that registered it. */
    public final Map<String, String> products = new ConcurrentHashMap<>();

    private final HttpServer server;

    public LifeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/accounts", exchange -> handle(exchange, true));
        server.createContext("/products/standalone", exchange -> handle(exchange, false));
    }

    public LifeServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean account) throws IOException {
        int status;
        String reply = "{}";
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (account) {
                    String deviceId = body.optString("deviceId");
                    if (deviceId.isEmpty()) {
                        status = 400;
                    } else {
                        String token = UUID.randomUUID().toString();
                        accounts.put(token, deviceId);
                        status = 200;
                        reply = new JSONObject().put("token", token).toString();
                    }
                } else {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
                    if (!accounts.containsKey(token)) {
                        status = 401;
                    } else {
                        products.put(body.optString("productId"), token);
                        status = 200;
                    }
                }
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
