/*
 * Stand-in for the spreader's controller (the ECU), a device that is not here. An HTTP server on
 * this machine: POST command=refreshData (masterPressed, implementOn, targetRate) answers with the
 * JSON that the work screens read, computed from the requests, each of which stands for one second
 * of work; GET / shows its state as a plain page, as MachineScreen expects.
 *
 * Start: java stubs/ecu/EcuStandIn.java PORT [MAX_RATE] [uncalibrated]
 * then set the app's setting ecuUrl to http://127.0.0.1:PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every request passes through the synchronized handle, so the fields below are one state shared
 * by all requests: a refreshData POST is split by parseForm, refresh advances the state one step,
 * and readings serialises it, while any method other than POST gets page. Weight falls by
 * actualRate times HECTARES_PER_SECOND only while positive, so UNCALIBRATED_KG never changes; with
 * target 120 and maxRate 300 each step takes 1.8 kg and adds 0.015 ha. Only alert3 can ever be
 * true.
 */
public class EcuStandIn {
    static final double HECTARES_PER_SECOND = 0.015; // a 36 m bout at 15 km/h
    static final int SPINNER_RPM = 720;
    static final double FULL_HOPPER_KG = 3000;
    static final double UNCALIBRATED_KG = -99999;

    final int maxRate;
    boolean implementOn = false;
    double targetRate = 0;
    int actualRate = 0;
    int spinnerRpm = 0;
    double weight;
    double hectares = 0;

    EcuStandIn(int maxRate, boolean uncalibrated) {
        this.maxRate = maxRate;
        weight = uncalibrated ? UNCALIBRATED_KG : FULL_HOPPER_KG;
    }

    public static HttpServer start(int port, int maxRate, boolean uncalibrated) throws IOException {
        EcuStandIn ecu = new EcuStandIn(maxRate, uncalibrated);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ecu::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int maxRate = args.length > 1 ? Integer.parseInt(args[1]) : 300;
        start(port, maxRate, args.length > 2 && args[2].equals("uncalibrated"));
        System.out.println("ECU stand-in at http://127.0.0.1:" + port + ", maximum rate " + maxRate);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if ("refreshData".equals(form.get("command"))) {
                refresh(form);
                reply = readings();
            } else {
                status = 400;
                reply = "{\"error\":\"unknown command\"}";
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            reply = page();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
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

    // A press of the spread button switches the implement to the state the app asks for.
    void refresh(Map<String, String> form) {
        if ("1".equals(form.get("masterPressed")))
            implementOn = "1".equals(form.get("implementOn"));
        try {
            targetRate = Double.parseDouble(form.get("targetRate"));
        } catch (RuntimeException e) {
            targetRate = 0;
        }
        if (implementOn) {
            actualRate = (int) Math.round(Math.min(Math.max(targetRate, 0), maxRate));
            spinnerRpm = SPINNER_RPM;
            hectares += HECTARES_PER_SECOND;
            if (weight > 0)
                weight = Math.max(0, weight - actualRate * HECTARES_PER_SECOND);
        } else {
            actualRate = 0;
            spinnerRpm = 0;
        }
    }

    boolean rateAlert() {
        return implementOn && targetRate > maxRate;
    }

    String readings() {
        StringBuilder json = new StringBuilder("{\"implementOn\":" + implementOn
                + ",\"actualRate\":" + actualRate
                + ",\"displayWeight\":" + (int) Math.floor(weight)
                + ",\"spinnerRpm\":" + spinnerRpm
                + ",\"hectareCounter\":" + String.format(Locale.US, "%.3f", hectares));
        for (int i = 1; i <= 7; i++)
            json.append(",\"alert").append(i).append("\":").append(i == 3 && rateAlert());
        return json.append('}').toString();
    }

    String page() {
        return "<html><head><title>ECU stand-in</title></head><body><h1>ECU stand-in</h1><ul>"
                + "<li>Implement: " + (implementOn ? "on" : "off") + "</li>"
                + "<li>Target rate: " + targetRate + " kg/ha (maximum " + maxRate + ")</li>"
                + "<li>Actual rate: " + actualRate + " kg/ha</li>"
                + "<li>Spinner: " + spinnerRpm + " rpm</li>"
                + "<li>Hopper: " + (weight < -90000 ? "not calibrated" : (int) Math.floor(weight) + " kg") + "</li>"
                + "<li>Area: " + String.format(Locale.US, "%.3f", hectares) + " ha</li>"
                + "<li>Rate alert: " + (rateAlert() ? "output rate not matching the target rate" : "none") + "</li>"
                + "</ul></body></html>";
    }
}
