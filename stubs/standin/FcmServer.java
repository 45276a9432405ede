/* Stand-in for Firebase Cloud Messaging's legacy send endpoint (POST https://fcm.googleapis.com/fcm/send,
 * not reachable here): a plain HTTP server on loopback, which CBoxActivity and NotificationReadReceipt
 * reach through the string fcm_send_url. It checks the "Authorization: key=<key>" header (401 without
 * one), reads the JSON push ("to", "data", ...) and answers FCM-style JSON computed from it: one result
 * with a message_id, or a MissingRegistration failure when "to" is missing or empty. Nothing is delivered
 * to a device. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class FcmServer {
    private static HttpServer server;
    private static long sent;

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fcm/send", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "");
            } else if (auth == null || !auth.startsWith("key=") || auth.length() == 4) {
                reply(exchange, 401, "Unauthorized");
            } else {
                try {
                    String to = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("to").trim();
                    long id;
                    synchronized (FcmServer.class) { id = ++sent; }
                    // Every non-empty "to" counts as a success in this stub, while FCM answers a
                    // malformed or unregistered token with an InvalidRegistration or NotRegistered
                    // error.
                    JSONObject result = to.isEmpty() ? new JSONObject().put("error", "MissingRegistration")
                            : new JSONObject().put("message_id", "0:" + id + "%" + Integer.toHexString(to.hashCode()));
                    reply(exchange, 200, new JSONObject().put("multicast_id", id).put("success", to.isEmpty() ? 0 : 1)
                            .put("failure", to.isEmpty() ? 1 : 0).put("canonical_ids", 0).put("results", new JSONArray().put(result)).toString());
                } catch (JSONException e) {
                    reply(exchange, 400, "JSON_PARSING_ERROR: " + e.getMessage());
                }
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
