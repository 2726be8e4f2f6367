// Stand-in for the ad servers (ad check, beacons, data, resources): a plain HTTP server on 127.0.0.1
// that records each request and answers each path with the status and body a test sets.
package com.elvovia.ad.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer implements AutoCloseable {
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;

        Request(String method, String path, String query, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    private final HttpServer server;
    private final Map<String, Object[]> answers = new HashMap<>();
    public final List<Request> requests = new ArrayList<>();

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void answer(String path, int status, byte[] body) {
        answers.put(path, new Object[]{status, body});
    }

    public void answer(String path, int status, String body) {
        answer(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized List<Request> requestsTo(String path) {
        final List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        Object[] answer;
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), path,
                    exchange.getRequestURI().getRawQuery(), new HashMap<>(exchange.getRequestHeaders())));
            answer = answers.get(path);
        }
        if (answer == null) {
            answer = new Object[]{404, new byte[0]};
        }
        final byte[] body = (byte[]) answer[1];
        exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
