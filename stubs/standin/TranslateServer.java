/* Stand-in for the Cloud Translation API v2 (translation.googleapis.com, not reachable here): a plain HTTP
 * server on loopback for the real google-cloud-translate v2 client, which CBoxActivity and
 * NotificationReadReceipt point at it with setHost(string translate_host). The client sends
 * GET /language/translate/v2?key=K&q=TEXT&target=LANG (plus "source" and any other options it was given),
 * or, once that URL grows long, a POST with "X-HTTP-Method-Override: GET" carrying the same parameters
 * form-encoded and gzipped. Each q comes back marked with its target language ("[hi] hello"); the source
 * language is reported as given, else as "en" (nothing is detected).
 * Building TranslateOptions also looks for a project id and default credentials, which asks Google's
 * metadata server (metadata.google.internal), unless GOOGLE_CLOUD_PROJECT is set (environment or system
 * property) and the environment has NO_GCE_CHECK=true: set both wherever the app runs against this. */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class TranslateServer {
    private static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/language/translate/v2", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) body = new GZIPInputStream(body);
            String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            List<String> texts = new ArrayList<>();
            for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (name.equals("q")) texts.add(value); else params.put(name, value);
            }
            String target = params.getOrDefault("target", ""), source = params.getOrDefault("source", "");
            try {
                // Only a missing or empty key is refused here, while the real API also rejects
                // keys it does not accept.
                if (params.getOrDefault("key", "").isEmpty()) {
                    FcmServer.reply(exchange, 403, new JSONObject().put("error", new JSONObject().put("code", 403)
                            .put("message", "The request is missing a valid API key.")).toString());
                    return;
                }
                JSONArray translations = new JSONArray();
                // Nothing is translated, and a missing target is not refused. The real API returns
                // the text in the target language and detects the source when none was given. When
                // a source is given, the real API leaves out detectedSourceLanguage, unlike this
                // stub.
                for (String text : texts) {
                    translations.put(new JSONObject().put("translatedText", "[" + target + "] " + text)
                            .put("detectedSourceLanguage", source.isEmpty() ? "en" : source));
                }
                FcmServer.reply(exchange, 200, new JSONObject().put("data", new JSONObject().put("translations", translations)).toString());
            } catch (JSONException e) {
                FcmServer.reply(exchange, 500, e.toString());
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }
}
