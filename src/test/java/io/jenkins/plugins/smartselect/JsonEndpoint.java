package io.jenkins.plugins.smartselect;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A JSON endpoint on the loopback address and a free port, which records what it was asked. */
final class JsonEndpoint {
    final HttpServer server;
    final String origin;
    /** Each request's path and raw query. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** The last Authorization header sent to each path, or "" for none. */
    final Map<String, String> authorizations = new ConcurrentHashMap<>();

    JsonEndpoint() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers the path with the status, the content type and the body. */
    JsonEndpoint serve(String path, int status, String type, String body) {
        server.createContext(path, exchange -> {
            requests.add(path + "?" + exchange.getRequestURI().getRawQuery());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            authorizations.put(path, authorization == null ? "" : authorization);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return this;
    }
}
