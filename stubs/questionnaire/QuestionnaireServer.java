/*
 * Stand-in for the questionnaire web site, which is not to be had here. It serves the page that
 * MainActivity loads, an answer form whose submission records one user's AM or PM answer and lands
 * on a URL carrying userId=..., and the status call that QueryHelper makes (url_api + user id),
 * answering {"AM": bool, "PM": bool} from what was recorded. Runs alone with
 * `java stubs/questionnaire/QuestionnaireServer.java`, or in-process from the tests and the start.
 */
package questionnaire;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class QuestionnaireServer {
    /** The port that url_home and url_api name. */
    public static final int PORT = 8321;
    private static final String[] NAMES = {"AM", "PM"};

    private final Map<String, Set<String>> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public QuestionnaireServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::page);
        server.createContext("/answer", this::answer);
        server.createContext("/status/", this::status);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Records that the user has answered the questionnaire named AM or PM. */
    public void record(String userId, String name) {
        answers.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(name);
    }

    private void page(HttpExchange exchange) throws IOException {
        String userId = query(exchange).get("userId");
        StringBuilder html = new StringBuilder("<html><body><h1>Questionnaire</h1>");
        if (userId != null)
            html.append("<p>Recorded for ").append(userId.replace("<", "&lt;")).append(".</p>");
        html.append("<form action=\"/answer\">User <input name=\"userId\"> <select name=\"name\">");
        for (String name : NAMES)
            html.append("<option>").append(name).append("</option>");
        html.append("</select> <input type=\"submit\" value=\"Answer\"></form></body></html>");
        send(exchange, 200, "text/html", html.toString());
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String userId = query.get("userId");
        if (userId == null || userId.isEmpty() || !query.containsKey("name")) {
            send(exchange, 400, "text/plain", "userId and name are needed");
            return;
        }
        record(userId, query.get("name"));
        exchange.getResponseHeaders().set("Location", "/?userId=" + URLEncoder.encode(userId, StandardCharsets.UTF_8));
        send(exchange, 302, "text/plain", "");
    }

    private void status(HttpExchange exchange) throws IOException {
        String userId = exchange.getRequestURI().getPath().substring("/status/".length());
        Set<String> answered = answers.getOrDefault(userId, Set.of());
        StringBuilder json = new StringBuilder("{");
        for (String name : NAMES)
            json.append(json.length() > 1 ? ", " : "").append('"').append(name).append("\": ")
                    .append(answered.contains(name));
        send(exchange, 200, "application/json", json.append('}').toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    result.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        return result;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new QuestionnaireServer();
        System.out.println("Questionnaire stand-in on http://localhost:" + PORT + "/");
    }
}
