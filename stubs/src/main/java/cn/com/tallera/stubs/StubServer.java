package cn.com.tallera.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the stand-ins: an HTTP server on 127.0.0.1 whose subclasses answer by path.
 */
public abstract class StubServer {

    private static final Map<HttpExchange, byte[]> BODIES = new ConcurrentHashMap<>();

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
     * The request body as text (UTF-8).
     */
    protected static String body(HttpExchange exchange) throws IOException {
        return new String(bodyBytes(exchange), StandardCharsets.UTF_8);
    }

    /**
     * The request body as bytes, read once and kept on the exchange.
     */
    protected static byte[] bodyBytes(HttpExchange exchange) throws IOException {
        byte[] body = BODIES.get(exchange);
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            BODIES.put(exchange, body);
        }
        return body;
    }

    /**
     * One part of a multipart/form-data body: its name, file name (null for a plain field), type and bytes.
     */
    protected static class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] content;

        Part(String name, String filename, String contentType, byte[] content) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.content = content;
        }

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    /**
     * The parts of a multipart/form-data body by name (a name sent twice keeps its last part); empty for another body.
     */
    protected static Map<String, Part> multipart(HttpExchange exchange) throws IOException {
        Map<String, Part> parts = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("multipart/")) {
            return parts;
        }
        String boundary = parameter(type, "boundary");
        if (boundary == null) {
            return parts;
        }
        byte[] body = bodyBytes(exchange);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter may stand at the very start, without the line break before it
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersStart < 2 || headersEnd < 0) {
                break;
            }
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String name = null;
            String filename = null;
            String contentType = null;
            for (String line : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String header = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if ("Content-Disposition".equalsIgnoreCase(header)) {
                    name = parameter(value, "name");
                    filename = parameter(value, "filename");
                } else if ("Content-Type".equalsIgnoreCase(header)) {
                    contentType = value;
                }
            }
            if (name != null) {
                parts.put(name, new Part(name, filename, contentType, Arrays.copyOfRange(body, headersEnd + 4, next)));
            }
            pos = next + 2;
        }
        return parts;
    }

    /**
     * The parameter name=value (quoted or not) of a header value such as form-data; name="file".
     */
    private static String parameter(String headerValue, String name) {
        for (String item : headerValue.split(";")) {
            String trimmed = item.trim();
            int eq = trimmed.indexOf('=');
            if (eq > 0 && trimmed.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = trimmed.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    protected static void replyJson(HttpExchange exchange, Object answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        reply(exchange, 200, JSON.toJSONString(answer));
    }

    protected static void reply(HttpExchange exchange, int status, String text) throws IOException {
        replyBytes(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    protected static void replyBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The path behind the proxy segment of a request to /{service}-proxy/..., or null for any other path.
     */
    protected static String behindProxy(String path) {
        return path.matches("/[^/]+-proxy/.+") ? path.substring(path.indexOf('/', 1)) : null;
    }

    /**
     * An entry of a directory listing (as the nodes and the big-data server answer them).
     */
    protected static JSONObject directoryEntry(String name, String path, boolean directory) {
        JSONObject entry = new JSONObject(true);
        entry.put("name", name);
        entry.put("path", path);
        entry.put("directory", directory);
        return entry;
    }

    /**
     * Whether a directory listing shows an entry: a directory always; a file unless filterFile, and when includeSuffix
     * (comma separated) is given, only with one of its suffixes.
     */
    protected static boolean listed(String name, boolean directory, boolean filterFile, String includeSuffix) {
        return directory || !filterFile && (includeSuffix == null || includeSuffix.isBlank()
                || Arrays.stream(includeSuffix.split(",")).anyMatch(suffix -> name.endsWith("." + suffix)));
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
