/*
 * Stand-in for the ad server, on 127.0.0.1, for the example and the tests. It answers each path
 * with the body it was given (the main config, the lazy positions' config, creatives, endcard
 * pages), 404 for any other, and keeps the bodies of the requests it receives.
 */
package com.talrinix.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubAdServer {

    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final List<String[]> requests = new CopyOnWriteArrayList<>();

    public StubAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The url of path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers path with body from now on; a null body answers 404 again. */
    public void put(String path, String type, byte[] body) {
        if (body == null) {
            bodies.remove(path);
        } else {
            types.put(path, type);
            bodies.put(path, body);
        }
    }

    public void put(String path, String type, String body) {
        put(path, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    /** The bodies of the requests received on path, in order (empty for a GET). */
    public List<String> received(String path) {
        List<String> result = new ArrayList<>();
        for (String[] request : requests) {
            if (request[0].equals(path)) {
                result.add(request[1]);
            }
        }
        return result;
    }

    /** Every request received, as "path body". */
    public List<String> received() {
        List<String> result = new ArrayList<>();
        for (String[] request : requests) {
            result.add(request[0] + " " + request[1]);
        }
        return result;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(new String[] {path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
        byte[] body = bodies.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
