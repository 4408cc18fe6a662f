package cn.com.tallera.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for node-exporter on the nodes' host: GET /health answers "ok" while it runs (the check the manager
 * makes before registering node-exporter in Consul).
 */
public class NodeExporterStub extends StubServer {

    public NodeExporterStub(int port) throws IOException {
        super(port);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if ("GET".equals(exchange.getRequestMethod()) && "/health".equals(path)) {
            reply(exchange, 200, "ok");
        } else {
            reply(exchange, 404, "no such path: " + path);
        }
    }

}
