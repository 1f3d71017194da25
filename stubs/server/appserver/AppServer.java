/*
 * Stand-in for the app's server, which can't be had here. HTTPS on this machine with the
 * self-signed certificate for localhost that the build makes (target/localhost.p12); POST, json in
 * and out. It keeps what each device sends, in memory, answers from that and from data.json beside
 * this file (texts per language, policies per country), and prints each request.
 */
package appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    private static final String KEYSTORE = "target/localhost.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final JsonObject data;

    // The profile of each device id
    private final Map<String, JsonObject> profiles = new HashMap<>();

    // Every request body, per script
    private final Map<String, List<JsonObject>> received = new HashMap<>();

    /**
     * Start on a port of localhost, 0 for any free one
     */
    public AppServer(int port) throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The bodies received for a script, oldest first
     */
    public synchronized List<JsonObject> received(String script) {
        return new ArrayList<>(received.getOrDefault(script, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) {
        try {
            String script = exchange.getRequestURI().getPath().substring(1);
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            String text = body.toString();
            System.out.println("[server] " + exchange.getRequestMethod() + " /" + script + " " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));

            JsonElement reply = answer(script, body);
            byte[] bytes = (reply == null) ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders((reply == null) ? 404 : 200, (reply == null) ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            exchange.close();
        }
    }

    protected synchronized JsonElement answer(String script, JsonObject body) {
        received.computeIfAbsent(script, k -> new ArrayList<>()).add(body);
        String device = body.has("device_id") ? body.get("device_id").getAsString() : "";

        switch (script) {
            case "dordatec_get_text/": {
                String text = text(body);
                if (text == null)
                    return reply(false, 404, "no text", null);
                JsonObject reply = new JsonObject();
                reply.addProperty("text", text);
                return reply;
            }
            case "dordatec_OEM_SL_get_text/": {
                String text = text(body);
                if (text == null)
                    return reply(false, 404, "no text", null);
                JsonObject textData = new JsonObject();
                textData.addProperty("text_body", text);
                return reply(true, 200, "ok", textData);
            }
            case "get_profile/": {
                JsonObject profile = profiles.get(device);
                return (profile == null) ? reply(false, 801, "no profile", null) : reply(true, 1, "ok", profile);
            }
            case "set_profile/": {
                JsonObject profile = body.deepCopy();
                profile.remove("device_id");
                profile.remove("token");
                profile.addProperty("lastUpdate", String.valueOf(System.currentTimeMillis()));
                profiles.put(device, profile);
                return reply(true, 1, "saved", profile);
            }
            case "get_policy/": {
                String network = body.has("network_code") ? body.get("network_code").getAsString() : "";
                JsonObject policies = data.getAsJsonObject("policies");
                String country = (network.length() >= 3) ? network.substring(0, 3) : "";
                return policies.has(country) ? reply(true, 1, "ok", policies.get(country)) : reply(false, 404, "no policy for " + network, null);
            }
            case "report_location/":
            case "submit_log/":
            case "update_token/":
                return reply(true, 1, "kept", new JsonObject());
            default:
                return null;
        }
    }

    // The text of the asked language and type, null when there is none
    private String text(JsonObject body) {
        JsonObject texts = data.getAsJsonObject("texts");
        String language = body.has("id") ? body.get("id").getAsString() : "";
        String type = body.has("text_type") ? body.get("text_type").getAsString() : "";
        if (!texts.has(language) || !texts.getAsJsonObject(language).has(type))
            return null;
        return texts.getAsJsonObject(language).get(type).getAsString();
    }

    private static JsonObject reply(boolean success, int code, String message, JsonElement replyData) {
        JsonObject summary = new JsonObject();
        summary.addProperty("success", success);
        summary.addProperty("code", code);
        summary.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("summary", summary);
        if (replyData != null)
            reply.add("data", replyData);
        return reply;
    }
}
