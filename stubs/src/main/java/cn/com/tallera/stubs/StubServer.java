package cn.com.tallera.stubs;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the stand-ins: an HTTP server on 127.0.0.1 whose subclasses answer by path.
 */
public abstract class StubServer {

    private static final Map<HttpExchange, String> BODIES = new ConcurrentHashMap<>();

    private final HttpServer server;

    protected StubServer(int port) throws IOException {
        this("127.0.0.1", port);
    }

    /**
     * On another address of the loopback range, e.g. 127.0.0.2.
     */
    protected StubServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath(), query(exchange));
            } catch (Exception e) {
                reply(exchange, 500, e.toString());
            } finally {
                BODIES.remove(exchange);
                exchange.close();
            }
        });
    }

    /**
     * Answers one request; the query holds both the URL parameters and a form body.
     */
    protected abstract void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException;

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The request body, read once and kept on the exchange.
     */
    protected static String body(HttpExchange exchange) throws IOException {
        String body = BODIES.get(exchange);
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            BODIES.put(exchange, body);
        }
        return body;
    }

    protected static void replyJson(HttpExchange exchange, Object answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        reply(exchange, 200, JSON.toJSONString(answer));
    }

    protected static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), query);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(body(exchange), query);
        }
        return query;
    }

    private static void parse(String text, Map<String, String> query) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

}
