package cn.com.tallera.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the big-data server (BIG_DATA_SERVER): its streaming platform (dataflow services, published from a file
 * of its disk, an outside source or another stream, started and stopped, with their emulators), its geosearch platform
 * (geocoding services built from a file), the metadata and method lists of both, their health, the layer catalogue (a
 * service by its id) and the directory tree of its disk (the files of bigdata.properties). State is in memory. Answers
 * are {code, message, content} (the directory: {code, result}); a refusal carries its code both as the HTTP status and
 * in the body. A path behind a /{service}-proxy segment is answered as the path itself.
 */
public class BigDataStub extends StubServer {

    private static final List<String> INPUT_TYPES = List.of("file", "kafka", "http", "udp", "tcp", "websocket", "stream");

    /**
     * The files of the disk; the directories are their parents.
     */
    private final TreeSet<String> files = new TreeSet<>();
    /**
     * The services by name: {name, serviceType (dataflow|geocoding), serviceid, state ("1" running, "0" stopped), and
     * what they were published with}.
     */
    private final Map<String, JSONObject> services = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> emulators = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public BigDataStub(int port) throws IOException {
        super(port);
        Properties settings = new Properties();
        try (InputStream in = BigDataStub.class.getResourceAsStream("/bigdata.properties")) {
            settings.load(in);
        }
        settings.stringPropertyNames().stream().filter(key -> key.startsWith("file.")).forEach(key -> files.add(settings.getProperty(key)));
    }

    /**
     * A refusal of the server.
     */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    protected void handle(HttpExchange exchange, String requestPath, Map<String, String> query) throws IOException {
        String path = Objects.requireNonNullElse(behindProxy(requestPath), requestPath);
        try {
            Object answer = answer(exchange, path, query);
            if (answer == null) {
                throw new Refusal(404, "no such path: " + path);
            }
            replyJson(exchange, answer);
        } catch (Refusal e) {
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            reply(exchange, e.code, JSON.toJSONString(Map.of("code", e.code, "message", e.getMessage())));
        }
    }

    private Object answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String[] segments = path.split("/");
        switch (path) {
            case "/streaming/rest/manager/dataflow/publish":
                return answer("success", Map.of("serviceid", publish(JSON.parseObject(body(exchange)), "dataflow", "stream")));
            case "/geosearch/rest/manager/geocoding/publish":
                return answer("success", publish(JSON.parseObject(body(exchange)), "geocoding", "geo"));
            case "/streaming/rest/manager/dataflow/start":
                return setState(byId(query.get("streamid"), "dataflow"), "1");
            case "/streaming/rest/manager/dataflow/stop":
                return setState(byId(query.get("streamid"), "dataflow"), "0");
            case "/streaming/rest/manager/dataflow/state":
                return answer("success", byId(query.get("streamid"), "dataflow").getString("state"));
            case "/streaming/rest/manager/dataflow/delete":
                return delete(byId(query.get("streamid"), "dataflow"));
            case "/geosearch/rest/manager/geocoding/delete":
                return delete(byId(query.get("serviceid"), "geocoding"));
            case "/streaming/rest/manager/dataflow/health":
                return answer("success", Map.of("state", "UP"));
            case "/kqgis/mnt/health":
                // the health path of a GIS node, where the manager checks a stopped big-data service
                return Map.of("status", "UP");
            case "/geosearch/rest/manager/geocoding/health":
                JSONObject health = answer("success", Map.of("state", "UP"));
                health.put("ok", true);
                return health;
            case "/streaming/api/emulator/add":
                return addEmulator(byId(query.get("streamId"), "dataflow"), JSON.parseObject(body(exchange)));
            case "/streaming/api/emulator/del":
                emulators.remove(byId(query.get("streamId"), "dataflow").getString("serviceid"));
                return answer("success", null);
            case "/streaming/api/emulator/config":
                return answer("success", emulators.get(byId(query.get("streamId"), "dataflow").getString("serviceid")));
            case "/streaming/folder/disk/getDirectory":
                JSONObject directory = answer("success", null);
                directory.put("result", JSON.toJSONString(directory(query.get("filePath"), Boolean.parseBoolean(query.get("filterFile")),
                        query.get("includeSuffix"))));
                return directory;
            case "/bigdata/api/catalog/layer/metainfo":
                return metadata(byId(query.get("layerId"), null));
            default:
                break;
        }
        // /streaming/rest/services/{name}/dataflow/..., /geosearch/rest/services/{name}/geocoding/...
        if (segments.length == 7 && "rest".equals(segments[2]) && "services".equals(segments[3])) {
            JSONObject service = services.get(segments[4]);
            if (service == null || !service.getString("serviceType").equals(segments[5])) {
                throw new Refusal(404, "服务 [" + segments[4] + "] 不存在");
            }
            if ("getmetadata".equals(segments[6])) {
                return answer("success", metadata(service));
            }
            if ("methodlist".equals(segments[6])) {
                return answer("success", Map.of("result", List.of(methods(service))));
            }
        }
        return null;
    }

    private static JSONObject answer(String message, Object content) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", 200);
        answer.put("resultCode", "success");
        answer.put("message", message);
        answer.put("content", content);
        return answer;
    }

    /**
     * Publishes a service: a dataflow reads a file of the disk (inputtype file), another stream (stream, its id as the
     * path) or an outside source; a geocoding service is built from a file. Answers its id.
     */
    private String publish(JSONObject params, String type, String idPrefix) {
        String name = params == null ? null : params.getString("name");
        if (name == null || name.isBlank()) {
            throw new Refusal(400, "缺少服务名 name");
        }
        if ("dataflow".equals(type)) {
            String input = params.getString("inputtype");
            if (!INPUT_TYPES.contains(input)) {
                throw new Refusal(400, "不支持的数据源类型 " + input);
            }
            if ("file".equals(input)) {
                requireFile(params.getString("path"));
            } else if ("stream".equals(input)) {
                byId(params.getString("path"), "dataflow");
            }
        } else {
            requireFile(params.getString("filepath"));
        }
        synchronized (services) {
            if (services.containsKey(name)) {
                throw new Refusal(409, "服务 [" + name + "] 已存在");
            }
            JSONObject service = new JSONObject(true);
            service.putAll(params);
            service.put("serviceType", type);
            service.put("serviceid", idPrefix + ids.incrementAndGet());
            service.put("state", "0");
            services.put(name, service);
            return service.getString("serviceid");
        }
    }

    private JSONObject byId(String id, String type) {
        return services.values().stream()
                .filter(service -> service.getString("serviceid").equals(id) && (type == null || type.equals(service.getString("serviceType"))))
                .findFirst().orElseThrow(() -> new Refusal(404, "服务 [" + id + "] 不存在"));
    }

    private static JSONObject setState(JSONObject service, String state) {
        service.put("state", state);
        return answer("1".equals(state) ? "started" : "stopped", null);
    }

    /**
     * Deletes a service; a stream other streams read from is kept.
     */
    private JSONObject delete(JSONObject service) {
        String id = service.getString("serviceid");
        if (services.values().stream().anyMatch(s -> "stream".equals(s.getString("inputtype")) && id.equals(s.getString("path")))) {
            throw new Refusal(409, "服务 [" + id + "] 仍被其他流服务使用");
        }
        services.remove(service.getString("name"));
        emulators.remove(id);
        return answer("deleted", null);
    }

    /**
     * Keeps the emulator of a stream (DataFlowEmulator: a file of the disk replayed every interval ms).
     */
    private JSONObject addEmulator(JSONObject service, JSONObject emulator) {
        JSONObject record = emulator == null || emulator.getJSONObject("emulator") == null ? null
                : emulator.getJSONObject("emulator").getJSONObject("filerecord");
        requireFile(record == null ? null : record.getString("path"));
        emulators.put(service.getString("serviceid"), emulator);
        return answer("success", null);
    }

    private void requireFile(String path) {
        if (path == null || !files.contains(path)) {
            throw new Refusal(400, "文件 [" + path + "] 不存在");
        }
    }

    private static JSONObject metadata(JSONObject service) {
        JSONObject metadata = new JSONObject(true);
        for (String key : List.of("name", "serviceType", "serviceid", "inputtype", "path", "filepath", "format", "dataFormat",
                "csys", "storetype", "schema", "state")) {
            if (service.containsKey(key)) {
                metadata.put(key, service.get(key));
            }
        }
        return metadata;
    }

    /**
     * The method list of a service: its capability and the commands it answers (a stored stream can also be queried).
     */
    private static JSONObject methods(JSONObject service) {
        JSONArray commands = new JSONArray();
        List<String> names = "dataflow".equals(service.getString("serviceType"))
                ? service.getString("storetype") == null ? List.of("subscribe") : List.of("subscribe", "query")
                : List.of("geocode", "reverseGeocode");
        names.forEach(name -> commands.add(new JSONObject(Map.of("name", name))));
        JSONObject capability = new JSONObject(true);
        capability.put("name", service.getString("serviceType"));
        capability.put("commands", commands);
        return new JSONObject(Map.of("name", service.getString("name"), "capbilities", List.of(capability)));
    }

    /**
     * A directory of the disk with the directories and files right under it (only directories with filterFile; only
     * files of the suffixes listed in includeSuffix, when given).
     */
    private JSONObject directory(String filePath, boolean filterFile, String includeSuffix) {
        String dir = filePath == null || filePath.isBlank() ? "/" : filePath.endsWith("/") ? filePath : filePath + "/";
        if (!"/".equals(dir) && files.stream().noneMatch(f -> f.startsWith(dir))) {
            throw new Refusal(404, "目录 [" + filePath + "] 不存在");
        }
        TreeSet<String> children = new TreeSet<>();
        JSONArray entries = new JSONArray();
        for (String file : files.tailSet(dir)) {
            if (!file.startsWith(dir)) {
                break;
            }
            String rest = file.substring(dir.length());
            boolean directory = rest.contains("/");
            String child = dir + (directory ? rest.substring(0, rest.indexOf('/')) : rest);
            if (directory ? children.add(child) : listed(rest, false, filterFile, includeSuffix)) {
                entries.add(directoryEntry(child.substring(child.lastIndexOf('/') + 1), child, directory));
            }
        }
        String path = "/".equals(dir) ? "/" : dir.substring(0, dir.length() - 1);
        JSONObject answer = directoryEntry(path.substring(path.lastIndexOf('/') + 1), path, true);
        answer.put("children", entries);
        return answer;
    }

}
