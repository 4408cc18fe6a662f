package cn.com.tallera.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the api-gateway: it holds the current load-balancing rule among the rules of gateway.properties
 * (GET /lbrule/v1/get, GET /lbrule/v1/list, PUT /lbrule/v1/modify?ruleType=N), counts the restarts asked for
 * (POST /vpid/restart) and answers its health (GET /mnt/health). At start it registers itself in Consul as
 * api-gateway. Answers are {code, msg, data}. GET /{service}-proxy/{path} is passed on to the gis-service nodes that
 * pass their checks in that Consul, as GET {node}/{path}: the first answer 200, else the last node's answer.
 */
public class GatewayStub extends StubServer {

    private final Map<Integer, JSONObject> rules = new LinkedHashMap<>();
    private volatile int ruleType;
    private int restarts;
    private volatile String consulUrl;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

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
        this.consulUrl = consulUrl;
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
        } else if ("GET".equals(method) && behindProxy(path) != null) {
            proxy(exchange, behindProxy(path));
        } else {
            reply(exchange, 404, JSON.toJSONString(answer(404, "no such path: " + path, null)));
        }
    }

    /**
     * Passes a GET on to the passing gis-service nodes of Consul, in turn, until one answers 200.
     */
    private void proxy(HttpExchange exchange, String nodePath) throws IOException {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        HttpResponse<byte[]> last = null;
        try {
            HttpResponse<String> health = http.send(HttpRequest.newBuilder(URI.create(consulUrl + "/v1/health/service/gis-service?passing=true"))
                    .timeout(Duration.ofSeconds(3)).GET().build(), HttpResponse.BodyHandlers.ofString());
            JSONArray entries = JSON.parseArray(health.body());
            for (int i = 0; entries != null && i < entries.size(); i++) {
                JSONObject service = entries.getJSONObject(i).getJSONObject("Service");
                String url = "http://" + service.getString("Address") + ":" + service.getInteger("Port") + nodePath
                        + (rawQuery == null ? "" : "?" + rawQuery);
                last = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                if (last.statusCode() == 200) {
                    break;
                }
            }
        } catch (Exception e) {
            reply(exchange, 502, JSON.toJSONString(answer(502, e.toString(), null)));
            return;
        }
        if (last == null) {
            reply(exchange, 503, JSON.toJSONString(answer(503, "no gis-service node", null)));
            return;
        }
        last.headers().firstValue("Content-Type").ifPresent(type -> exchange.getResponseHeaders().set("Content-Type", type));
        replyBytes(exchange, last.statusCode(), last.body());
    }

    private static JSONObject answer(int code, String msg, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

}
