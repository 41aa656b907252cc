/*
 * Stand-in for the maps server, which can't be had here. An HTTP server on this machine:
 * oauth_token.php issues a fresh token for grant_type=client_credentials, and oauth_resource.php
 * checks the token, the user's name and password against users.tsv beside this file, and for
 * action=getlist answers with that user's maps (their GeoJSON files lie here too); wrong details
 * get an empty list.
 *
 * Start: java stubs/maps-server/MapsServerStandIn.java PORT [DATA_DIR]
 * then set the app's setting mapsUrl to http://127.0.0.1:PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The synchronized handle guards one token set shared by all requests: oauth_token.php adds a
 * random UUID that is never removed, and oauth_resource.php answers only for a token in that set,
 * with "[]" for any action but getlist. mapList rereads users.tsv on every call, skips rows with
 * fewer than eight tab-separated fields or another user or password, and puts each matching row's
 * GeoJSON file, trimmed, into the reply as raw JSON.
 */
public class MapsServerStandIn {
    final Path dataDir;
    final Set<String> tokens = new HashSet<>();

    MapsServerStandIn(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static HttpServer start(int port, Path dataDir) throws IOException {
        MapsServerStandIn maps = new MapsServerStandIn(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", maps::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs/maps-server"));
        System.out.println("Maps server stand-in at http://127.0.0.1:" + port);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        if (path.equals("/oauth_token.php") && "client_credentials".equals(form.get("grant_type"))) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
        } else if (path.equals("/oauth_resource.php") && tokens.contains(form.get("access_token"))) {
            reply = "getlist".equals(form.get("action")) ? mapList(form.get("username"), form.get("password")) : "[]";
        } else {
            status = 400;
            reply = "{\"error\":\"invalid_request\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    // users.tsv: user, password, mdID, holdingName, mdField, mdLayer, mdAttributes, GeoJSON file
    String mapList(String user, String password) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String line : Files.readAllLines(dataDir.resolve("users.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length < 8 || !f[0].equals(user) || !f[1].equals(password))
                continue;
            if (json.length() > 1)
                json.append(',');
            json.append("{\"mdID\":").append(f[2])
                    .append(",\"holdingName\":\"").append(f[3])
                    .append("\",\"mdField\":\"").append(f[4])
                    .append("\",\"mdLayer\":\"").append(f[5])
                    .append("\",\"mdAttributes\":\"").append(f[6])
                    .append("\",\"mdGeojson\":").append(new String(Files.readAllBytes(dataDir.resolve(f[7])), StandardCharsets.UTF_8).trim())
                    .append('}');
        }
        return json.append(']').toString();
    }
}
