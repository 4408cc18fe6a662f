package cn.com.tallera.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the api-gateway: it holds the current load-balancing rule among the rules of gateway.properties
 * (GET /lbrule/v1/get, GET /lbrule/v1/list, PUT /lbrule/v1/modify?ruleType=N), counts the restarts asked for
 * (POST /vpid/restart) and answers its health (GET /mnt/health). At start it registers itself in Consul as
 * api-gateway. Answers are {code, msg, data}.
 */
public class GatewayStub extends StubServer {

    private final Map<Integer, JSONObject> rules = new LinkedHashMap<>();
    private volatile int ruleType;
    private int restarts;

    public GatewayStub(String host, int port) throws IOException {
        super(host, port);
        Properties settings = new Properties();
        try (InputStream in = GatewayStub.class.getResourceAsStream("/gateway.properties")) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // rule.<type>=<name>,<alias>
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("rule.")) {
                String[] rule = settings.getProperty(key).split(",");
                JSONObject value = new JSONObject(true);
                value.put("ruleType", Integer.parseInt(key.substring("rule.".length())));
                value.put("name", rule[0]);
                value.put("alias", rule[1]);
                rules.put(value.getInteger("ruleType"), value);
            }
        }
        ruleType = Integer.parseInt(settings.getProperty("ruleType"));
    }

    /**
     * Registers this gateway in the Consul agent at consulUrl, with a check on its health.
     */
    public GatewayStub registerIn(String consulUrl, String host) throws IOException, InterruptedException {
        String url = "http://" + host + ":" + getPort();
        JSONObject service = new JSONObject(true);
        service.put("ID", "api-gateway-" + host + "." + getPort());
        service.put("Name", "api-gateway");
        service.put("Address", host);
        service.put("Port", getPort());
        service.put("Tags", List.of("kqms", "secure=false"));
        service.put("Meta", Map.of("service_alias", "gateway"));
        service.put("Check", Map.of("HTTP", url + "/mnt/health", "Interval", "1s"));
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(consulUrl + "/v1/agent/service/register"))
                .PUT(HttpRequest.BodyPublishers.ofString(service.toJSONString())).build(), HttpResponse.BodyHandlers.discarding());
        return this;
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && "/mnt/health".equals(path)) {
            replyJson(exchange, Map.of("status", "UP"));
        } else if ("GET".equals(method) && "/lbrule/v1/get".equals(path)) {
            replyJson(exchange, answer(200, "success", rules.get(ruleType)));
        } else if ("GET".equals(method) && "/lbrule/v1/list".equals(path)) {
            replyJson(exchange, answer(200, "success", new ArrayList<>(rules.values())));
        } else if ("PUT".equals(method) && "/lbrule/v1/modify".equals(path)) {
            int type = Integer.parseInt(query.getOrDefault("ruleType", "1"));
            if (!rules.containsKey(type)) {
                replyJson(exchange, answer(400, "unknown ruleType " + type, null));
                return;
            }
            ruleType = type;
            replyJson(exchange, answer(200, "success", rules.get(type).getString("name")));
        } else if ("POST".equals(method) && "/vpid/restart".equals(path)) {
            synchronized (this) {
                restarts++;
            }
            replyJson(exchange, answer(200, "restarted " + query.get("service") + " (" + query.get("profile") + "), restart " + restarts, null));
        } else {
            reply(exchange, 404, JSON.toJSONString(answer(404, "no such path: " + path, null)));
        }
    }

    private static JSONObject answer(int code, String msg, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

}
