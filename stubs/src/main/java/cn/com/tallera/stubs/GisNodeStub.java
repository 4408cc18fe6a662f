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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for a GIS service node (gis-service) under its context path /kqgis: its version, the service types it
 * supports, its folders, services, common services and aggregation services, published at start from its settings
 * file (gisnode1.properties, ...) and kept in memory. Answers are the plain JSON of the result; errors are a non-2xx
 * status with {"message": "..."}. Requests are dispatched by "METHOD path" (see routes()); it registers nothing in Consul.
 */
public class GisNodeStub extends StubServer {

    private static final String CONTEXT = "/kqgis";
    private static final String ROOT_FOLDER = "{root}";

    /**
     * One path of the node: computes the answer (serialised as JSON) from the request and the node's state.
     */
    interface Route {
        Object answer(HttpExchange exchange, Map<String, String> query) throws IOException;
    }

    /**
     * An error answer of the node.
     */
    static class NodeError extends RuntimeException {
        final int status;

        NodeError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    private final String version;
    private final List<JSONObject> serviceTypes = new ArrayList<>();
    private final Map<String, JSONObject> folders = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, JSONObject> services = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, JSONObject> commonServices = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, JSONObject> aggrServices = Collections.synchronizedMap(new LinkedHashMap<>());

    public GisNodeStub(int port, String settingsResource) throws IOException {
        super(port);
        Properties settings = new Properties();
        try (InputStream in = GisNodeStub.class.getResourceAsStream(settingsResource)) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        version = settings.getProperty("version");
        for (String[] type : entries(settings, "type.")) {
            JSONObject serviceType = new JSONObject(true);
            serviceType.put("name", type[1]);
            serviceType.put("alias", type[2]);
            serviceType.put("index", Integer.parseInt(type[0]));
            serviceTypes.add(serviceType);
        }
        for (String[] folder : entries(settings, "folder.")) {
            addFolder(folder[1], folder[2], folder[3]);
        }
        for (String[] service : entries(settings, "service.")) {
            publish(service[1], service[2], service[3], service[4]);
        }
        for (String[] common : entries(settings, "common.")) {
            JSONObject capability = new JSONObject(true);
            capability.put("alias", common[2]);
            capability.put("serviceUrl", common[3]);
            JSONObject metadata = new JSONObject(true);
            metadata.put("serviceName", common[1]);
            metadata.put("isCommonService", true);
            metadata.put("capbilities", List.of(capability));
            commonServices.put(common[1], metadata);
        }
        for (String[] aggr : entries(settings, "aggr.")) {
            JSONObject group = new JSONObject(true);
            group.put("name", aggr[1]);
            group.put("aliasName", aggr[2]);
            group.put("serviceType", "AggrService");
            group.put("guid", UUID.nameUUIDFromBytes((getPort() + aggr[1]).getBytes(StandardCharsets.UTF_8)).toString());
            group.put("isAggrServiceGroup", true);
            group.put("services", new JSONArray());
            aggrServices.put(aggr[1], group);
        }
        routes();
    }

    /**
     * The paths the node answers, below its context path.
     */
    private void routes() {
        route("GET", "/mnt/health", (exchange, query) -> health());
        route("GET", "/manager/health", (exchange, query) -> health());
        route("GET", "/manager/version", (exchange, query) -> Map.of("version", version));
        route("GET", "/manager/regaddress", (exchange, query) -> {
            JSONObject address = new JSONObject(true);
            address.put("host", "127.0.0.1");
            address.put("port", getPort());
            address.put("tls", false);
            return address;
        });
        route("GET", "/manager/gateway/exist", (exchange, query) -> answers(required(query, "gatewayUrl") + "/mnt/health"));
        route("GET", "/manager/servicetypes", (exchange, query) -> serviceTypes);
        route("GET", "/manager/services", (exchange, query) -> serviceList(query.get("folderName"), query.get("serviceType"),
                Boolean.parseBoolean(query.get("onlyStarted"))));
        route("GET", "/manager/services/info", (exchange, query) -> Boolean.parseBoolean(query.get("isCommonService"))
                ? commonServiceInfo(required(query, "serviceName")) : service(required(query, "serviceName")));
        route("GET", "/manager/services/commonmetadata", (exchange, query) -> new ArrayList<>(commonServices.values()));
        route("GET", "/manager/aggrservices", (exchange, query) -> new ArrayList<>(aggrServices.values()));
        route("GET", "/manager/aggrservices/info", (exchange, query) -> {
            JSONObject group = aggrServices.get(required(query, "serviceGroup"));
            if (group == null) {
                throw new NodeError(404, "服务组 [" + query.get("serviceGroup") + "] 不存在");
            }
            return group;
        });
    }

    private void route(String method, String path, Route route) {
        routes.put(method + " " + CONTEXT + path, route);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Route route = routes.get(exchange.getRequestMethod() + " " + path);
        if (route == null) {
            reply(exchange, 404, JSON.toJSONString(Map.of("message", "no such path: " + exchange.getRequestMethod() + " " + path)));
            return;
        }
        try {
            replyJson(exchange, route.answer(exchange, query));
        } catch (NodeError e) {
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            reply(exchange, e.status, JSON.toJSONString(Map.of("message", e.getMessage())));
        }
    }

    private static Map<String, String> health() {
        return Map.of("status", "UP");
    }

    /**
     * Whether the given URL answers 200.
     */
    private boolean answers(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(3)).GET().build();
            return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private void addFolder(String name, String alias, String description) {
        JSONObject folder = new JSONObject(true);
        folder.put("name", name);
        folder.put("alias", alias);
        folder.put("description", description);
        folders.put(name, folder);
    }

    /**
     * Publishes a service; a name "folder.service" puts it in that folder (made when missing).
     */
    private void publish(String name, String type, String alias, String status) {
        String folder = name.contains(".") ? name.substring(0, name.indexOf('.')) : ROOT_FOLDER;
        if (!ROOT_FOLDER.equals(folder) && !folders.containsKey(folder)) {
            addFolder(folder, folder, "");
        }
        JSONObject service = new JSONObject(true);
        service.put("name", name);
        service.put("aliasName", alias);
        service.put("description", "");
        service.put("serviceType", type);
        service.put("status", status);
        service.put("folder", false);
        service.put("folderName", folder);
        service.put("url", CONTEXT + "/rest/services/" + name + "/" + type);
        service.put("hasDistributedCache", false);
        services.put(name, service);
    }

    private JSONObject service(String name) {
        JSONObject service = services.get(name);
        if (service == null) {
            throw new NodeError(404, "服务 [" + name + "] 不存在");
        }
        return service;
    }

    private JSONObject commonServiceInfo(String name) {
        JSONObject metadata = commonServices.get(name);
        if (metadata == null) {
            throw new NodeError(404, "共享服务 [" + name + "] 不存在");
        }
        JSONObject info = new JSONObject(true);
        info.put("name", name);
        info.put("aliasName", metadata.getJSONArray("capbilities").getJSONObject(0).getString("alias"));
        info.put("serviceType", "CommonService");
        info.put("status", "noState");
        info.put("folder", false);
        info.put("capbilities", metadata.get("capbilities"));
        return info;
    }

    /**
     * Services of the root folder, then each folder with its services as children; and the common services.
     */
    private JSONObject serviceList(String folderName, String serviceType, boolean onlyStarted) {
        List<Object> list = new ArrayList<>();
        Map<String, JSONArray> children = new LinkedHashMap<>();
        synchronized (services) {
            for (JSONObject service : services.values()) {
                String folder = service.getString("folderName");
                if ((isSet(folderName) && !folderName.equals(folder))
                        || (isSet(serviceType) && !serviceType.equals(service.getString("serviceType")))
                        || (onlyStarted && !"running".equals(service.getString("status")))) {
                    continue;
                }
                if (ROOT_FOLDER.equals(folder)) {
                    list.add(service);
                } else {
                    children.computeIfAbsent(folder, f -> new JSONArray()).add(service);
                }
            }
        }
        synchronized (folders) {
            for (JSONObject folder : folders.values()) {
                if (isSet(folderName) && !folderName.equals(folder.getString("name"))) {
                    continue;
                }
                JSONObject entry = new JSONObject(true);
                entry.putAll(folder);
                entry.put("folder", true);
                entry.put("children", children.getOrDefault(folder.getString("name"), new JSONArray()));
                list.add(entry);
            }
        }
        List<Object> common = new ArrayList<>();
        synchronized (commonServices) {
            for (String name : commonServices.keySet()) {
                common.add(commonServiceInfo(name));
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("services", list);
        answer.put("commonServices", common);
        return answer;
    }

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (!isSet(value)) {
            throw new NodeError(400, "缺少参数 " + name);
        }
        return value;
    }

    /**
     * The entries prefix.<n>=a,b,... in the order of n, each as {n, a, b, ...}.
     */
    private static List<String[]> entries(Properties settings, String prefix) {
        List<String[]> entries = new ArrayList<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String[] values = settings.getProperty(key).split(",", -1);
                String[] entry = new String[values.length + 1];
                entry[0] = key.substring(prefix.length());
                System.arraycopy(values, 0, entry, 1, values.length);
                entries.add(entry);
            }
        }
        entries.sort(Comparator.comparingInt(entry -> Integer.parseInt(entry[0])));
        return entries;
    }

}
