/*
 * Stand-in for the partner API (Url.baseUrl), which can't be had here: a small HTTP server on this
 * machine that serves POST {base}task/set-location-tracking as the app posts it, keeps the points
 * it received per task and answers in the shape that LocationResponse reads.
 * Start it: java stubs/partnerapi/PartnerApiStub.java [port]   (base http://127.0.0.1:PORT/api/)
 */
package partnerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the app's location posts on a loopback HTTP server. Each request's URL-encoded form body
 * is parsed into a map, and points are read at index 0, 1, 2 and so on until an index has no lat
 * field. A request gets a failure message unless it is a POST with a non-empty taskId and staffId
 * and at least one point. Accepted points are appended to that task's list, and points() returns
 * the list in arrival order. Every answer is HTTP 200 with a JSON body of success and message.
 */
public final class PartnerApiStub {
    private static final String[] POINT_FIELDS = {"time", "lat", "lng", "alt"};
    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> pointsByTask = new ConcurrentHashMap<>();

    public PartnerApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/task/set-location-tracking", this::setLocationTracking);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** The points received for a task, in the order they came: time, lat, lng and alt each. */
    public List<Map<String, String>> points(String taskId) {
        return pointsByTask.getOrDefault(taskId, List.of());
    }

    public void stop() {
        server.stop(0);
    }

    private void setLocationTracking(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String taskId = form.get("taskId");
        String staffId = form.get("staffId");
        List<Map<String, String>> received = new ArrayList<>();
        for (int i = 0; form.containsKey("location_arr[" + i + "][lat]"); i++) {
            Map<String, String> point = new LinkedHashMap<>();
            for (String field : POINT_FIELDS) {
                point.put(field, form.get("location_arr[" + i + "][" + field + "]"));
            }
            received.add(point);
        }
        String body;
        if (!"POST".equals(exchange.getRequestMethod())) {
            body = answer(false, "Only POST is served");
        } else if (taskId == null || taskId.isEmpty() || staffId == null || staffId.isEmpty()) {
            body = answer(false, "taskId and staffId are required");
        } else if (received.isEmpty()) {
            body = answer(false, "No location points received");
        } else {
            pointsByTask.computeIfAbsent(taskId, key -> new CopyOnWriteArrayList<>()).addAll(received);
            body = answer(true, "Saved " + received.size() + " location points for task " + taskId);
        }
        System.out.println("partner API: " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String answer(boolean success, String message) {
        String escaped = message.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"success\":" + success + ",\"message\":\"" + escaped + "\"}";
    }

    public static void main(String[] args) throws IOException {
        PartnerApiStub stub = new PartnerApiStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("partner API stand-in at " + stub.baseUrl());
    }
}
