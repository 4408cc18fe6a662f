package cn.com.tallera.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * Stand-in for a GIS service node (gis-service) under its context path /kqgis: its version, the service types it
 * supports, its folders, services, common services and aggregation services, published at start from its settings
 * file (gisnode1.properties, ...) and kept in memory. It deploys the services it is sent (from files, from data
 * layers, from a tile store), keeps the files it received under kqmd/ (downloadable at /kqgis/kqmd/...), starts,
 * stops, edits and deletes them, answers their metadata, data sources and datasets, the caches of tile stores, and
 * the data catalogue of the databases it reaches (their datasets with fields, features and indexes; uploads and
 * imports into them; the databases are shared by the nodes of this JVM, as outside databases are), the sub-services of
 * aggregation groups, tile caches and distributed tile cutting, thumbnails and scale files, its disk (a temporary folder),
 * models of the service-publish toolbox, geometry operations (JTS) and exported features. Answers are the plain JSON of the result; errors are a non-2xx
 * status with {"message": "..."}. Requests are dispatched by "METHOD path" (see routes()); it registers nothing in Consul.
 */
public class GisNodeStub extends StubServer {

    private static final String CONTEXT = "/kqgis";
    private static final String ROOT_FOLDER = "{root}";
    private static final String KQMD = "kqmd/";
    private static final String RUNNING = "running";
    private static final String STOPPED = "stopped";

    /**
     * The databases the nodes reach (the outside databases of the data catalogue and the tile stores), shared by the
     * nodes of this JVM: by connection, their datasets by name. A database is there once its workspace is created.
     * A dataset is {name, geometryType, prj, features (GeoJSON features, each with an integer id), index}.
     */
    private static final Map<String, Map<String, JSONObject>> DATABASES = new ConcurrentHashMap<>();

    /**
     * The distributed tile cutting tasks (by service name # tile type) and the files written for download (scale files
     * scales/<id>.json below the context path, exported features export/<id>.zip behind a service's proxy): kept where
     * every node of this JVM reaches them, as a shared disk is.
     */
    private static final Map<String, JSONObject> DISTRIBUTED = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> SHARED_FILES = new ConcurrentHashMap<>();
    private static final String SCALES = "scales/";

    /**
     * The filter condition the node understands: field = value (a number or 'text').
     */
    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*=\\s*(?:'([^']*)'|([^'\\s]+))\\s*");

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
    /**
     * The files the node received, by their path below the context path (kqmd/<folder>/<name><suffix>, upload/<id>/<file>).
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * The paths of the files of each service, removed with it.
     */
    private final Map<String, List<String>> serviceFiles = new ConcurrentHashMap<>();
    /**
     * Chunked uploads in progress, by file name and size.
     */
    private final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();
    /**
     * Import tasks of the data catalogue by id: {taskId, mainProgress: {status (0 running, 1 done, -1 failed), allCount,
     * finishedCount, succeedCount, progress, message}}.
     */
    private final Map<String, JSONObject> tasks = new ConcurrentHashMap<>();
    /**
     * The datasets still to import of each running import task, one step each.
     */
    private final Map<String, Deque<Runnable>> importSteps = new ConcurrentHashMap<>();
    /**
     * The tile caches of each service by cache type (see tileTask()).
     */
    private final Map<String, Map<Integer, JSONObject>> caches = new ConcurrentHashMap<>();
    /**
     * The node's disk: a folder of its own, with the chunks received of each file uploaded in parts.
     */
    private final Path disk = Files.createTempDirectory("gisnode-disk-");
    private final Map<Path, Set<Integer>> uploadedChunks = new ConcurrentHashMap<>();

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
            aggrServices.put(aggr[1], aggrGroup(aggr[1], aggr[2], "",
                    UUID.nameUUIDFromBytes((getPort() + aggr[1]).getBytes(StandardCharsets.UTF_8)).toString()));
        }
        routes();
    }

    /**
     * The paths the node answers, below its context path.
     */
    private void routes() {
        route("GET", "/mnt/health", (exchange, query) -> health());
        route("GET", "/manager/health", (exchange, query) -> health());
        // a restart (after a restore of its data) keeps the node's state: it answers as a restarting node does
        route("POST", "/mnt/restart", (exchange, query) -> Map.of("message", "Restarting"));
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
        route("GET", "/manager/aggrservices/info", (exchange, query) -> aggrGroup(required(query, "serviceGroup")));
        route("POST", "/manager/aggrservices/add", (exchange, query) -> addAggrGroup(JSON.parseObject(body(exchange)),
                queryValues(exchange, "serviceTags")));
        route("POST", "/manager/aggrservices/delete", (exchange, query) -> deleteAggrGroup(required(query, "guid"),
                required(query, "serviceGroup"), Boolean.parseBoolean(query.get("deleteSubServices"))));
        route("POST", "/manager/aggrservices/subservices/add", (exchange, query) -> addSubService(
                aggrGroup(required(query, "serviceGroup")), required(query, "serviceUrl"), query));
        route("POST", "/manager/aggrservices/subservices/start", (exchange, query) -> setSubServiceStatus(required(query, "serviceGroup"),
                required(query, "serviceGuid"), RUNNING));
        route("POST", "/manager/aggrservices/subservices/stop", (exchange, query) -> setSubServiceStatus(required(query, "serviceGroup"),
                required(query, "serviceGuid"), STOPPED));
        route("POST", "/manager/aggrservices/subservices/delete", (exchange, query) -> aggrGroup(required(query, "serviceGroup"))
                .getJSONArray("services").remove(subService(query.get("serviceGroup"), required(query, "serviceGuid"))));

        route("GET", "/manager/folders", (exchange, query) -> new ArrayList<>(folders.values()));
        route("POST", "/manager/folders/add", (exchange, query) -> {
            String name = required(query, "folderName");
            synchronized (folders) {
                if (folders.containsKey(name)) {
                    throw new NodeError(409, "文件夹 [" + name + "] 已存在");
                }
                addFolder(name, isSet(query.get("aliasName")) ? query.get("aliasName") : name,
                        query.get("description") == null ? "" : query.get("description"));
            }
            return true;
        });
        route("POST", "/manager/folders/update", (exchange, query) -> {
            JSONObject folder = folder(required(query, "folderName"));
            if (query.containsKey("aliasName")) {
                folder.put("alias", query.get("aliasName"));
            }
            if (query.containsKey("description")) {
                folder.put("description", query.get("description"));
            }
            return true;
        });
        route("POST", "/manager/folders/delete", (exchange, query) -> {
            String name = required(query, "folderName");
            synchronized (services) {
                folder(name);
                if (services.values().stream().anyMatch(s -> name.equals(s.getString("folderName")))
                        || aggrServices.keySet().stream().anyMatch(n -> n.startsWith(name + "."))) {
                    throw new NodeError(409, "文件夹 [" + name + "] 中还有服务");
                }
                folders.remove(name);
            }
            return true;
        });

        route("GET", "/manager/services/metadata", (exchange, query) -> metadata(required(query, "serviceName")));
        route("GET", "/manager/services/mapmetadata", (exchange, query) -> mapMetadata(required(query, "serviceName")));
        route("POST", "/manager/services/deploy", (exchange, query) -> deploy(multipart(exchange)));
        route("POST", "/manager/services/createdata", (exchange, query) -> createData(multipart(exchange)));
        route("POST", "/manager/services/createtile", (exchange, query) -> createTile(query));
        route("POST", "/manager/services/start", (exchange, query) -> setStatus(required(query, "serviceName"), RUNNING));
        route("POST", "/manager/services/stop", (exchange, query) -> setStatus(required(query, "serviceName"), STOPPED));
        route("POST", "/manager/services/delete", (exchange, query) -> delete(required(query, "serviceName")));
        route("POST", "/manager/services/update", (exchange, query) -> update(JSON.parseObject(body(exchange))));
        route("POST", "/manager/services/tile/edit", (exchange, query) -> editTile(query));
        route("GET", "/manager/services/queryserviceinfo", (exchange, query) -> aggrServices.containsKey(required(query, "serviceName"))
                ? aggrServices.get(query.get("serviceName")) : runningService(query.get("serviceName")));
        route("POST", "/manager/services/thumb/create", (exchange, query) -> createThumb(runningService(required(query, "serviceName"))));
        route("POST", "/manager/services/thumb/update", (exchange, query) -> {
            Map<String, Part> parts = multipart(exchange);
            JSONObject service = service(text(parts, "serviceName"));
            if (!isFile(parts.get("thumbfile"))) {
                throw new NodeError(400, "缺少缩略图 thumbfile");
            }
            keepThumb(service, KQMD + service.getString("name").replace('.', '/'), parts.get("thumbfile"));
            return true;
        });
        route("POST", "/manager/services/cache/start", (exchange, query) -> {
            JSONObject params = JSON.parseObject(body(exchange));
            JSONObject task = tileTask(service(required(query, "serviceName")), params);
            caches.computeIfAbsent(query.get("serviceName"), n -> new ConcurrentHashMap<>()).put(params.getIntValue("type"), task);
            return "缓存任务已启动: " + task.getLongValue("totalTiles") + " 个瓦片";
        });
        route("POST", "/manager/services/cache/stop", (exchange, query) -> {
            JSONObject task = cacheTask(required(query, "serviceName"), Integer.parseInt(required(query, "type")));
            if (task == null) {
                throw new NodeError(404, "服务 [" + query.get("serviceName") + "] 没有类型为 " + query.get("type") + " 的缓存");
            }
            return stopTileTask(task).getString("status");
        });
        route("GET", "/manager/services/cache/status", (exchange, query) -> {
            JSONObject task = cacheTask(required(query, "serviceName"), Integer.parseInt(required(query, "type")));
            return task == null ? new JSONObject(Map.of("serviceName", query.get("serviceName"), "status", "none")) : advanceTileTask(task);
        });
        route("POST", "/manager/services/cache/clear/start", (exchange, query) -> clearCache(service(required(query, "servicename")),
                query));
        route("POST", "/manager/services/cache/clear/stop", (exchange, query) -> {
            JSONObject clearing = new JSONObject(true);
            clearing.put("servicename", service(required(query, "servicename")).getString("name"));
            clearing.put("status", STOPPED);
            return clearing;
        });
        route("GET", "/manager/distributecache/task", (exchange, query) -> {
            if (!"getWorkerList".equals(query.get("action"))) {
                throw new NodeError(400, "不支持的任务操作 [" + query.get("action") + "]");
            }
            return workers();
        });
        route("POST", "/manager/distributecache/start", (exchange, query) -> startDistributeCache(JSON.parseObject(body(exchange))));
        route("POST", "/manager/distributecache/stop", (exchange, query) -> stopTileTask(distributedTask(required(query, "servicename"),
                query.get("tileType"))));
        route("GET", "/manager/distributecache/status", (exchange, query) -> advanceTileTask(distributedTask(
                required(query, "servicename"), query.get("tileType"))));

        route("POST", "/manager/tilestorage/test", (exchange, query) -> reachable(storageConnection(required(query, "storageInfo"))));
        route("POST", "/manager/tilestorage/catalogs", (exchange, query) -> tileCatalogs(required(query, "storageInfo")));
        route("POST", "/manager/tilestorage/cacheinfo", (exchange, query) -> cacheInfo(query.get("cacheMode"),
                query.get("storageInfo"), query.get("cachePath")));

        route("GET", "/manager/dataservices/datasources", (exchange, query) -> new ArrayList<>(
                datasources(service(required(query, "serviceName"))).values()));
        route("GET", "/manager/dataservices/datasource", (exchange, query) -> datasource(service(required(query, "serviceName")),
                required(query, "datasourceName")));
        route("GET", "/manager/dataservices/datasets", (exchange, query) -> serviceDatasets(service(required(query, "serviceName")),
                query.get("datasourceName"), Boolean.parseBoolean(query.get("onlyPublish"))));

        route("POST", "/manager/dataservices/datasources/add", (exchange, query) -> addDatasources(service(required(query, "serviceName")),
                JSON.parseArray(required(query, "datasources"))));
        route("POST", "/manager/dataservices/datasources/update", (exchange, query) -> {
            JSONObject params = JSON.parseObject(body(exchange));
            JSONObject conn = params.getJSONObject("connInfo");
            if (conn == null) {
                throw new NodeError(400, "缺少参数 connInfo");
            }
            return !datasourceSources(service(required(query, "serviceName")), params.getString("datasourceName"), source -> {
                String datasetName = source.getJSONObject("ConnectionInfo").getString("dataset_name");
                JSONObject connection = new JSONObject(true);
                connection.putAll(conn);
                connection.put("dataset_name", datasetName);
                source.put("ConnectionInfo", connection);
                return false;
            }).isEmpty();
        });
        route("POST", "/manager/dataservices/datasources/delete", (exchange, query) -> !datasourceSources(
                service(required(query, "serviceName")), JSON.parseObject(body(exchange)).getString("datasourceName"), source -> true).isEmpty());
        route("POST", "/manager/dataservices/datasets/delete", (exchange, query) -> {
            JSONObject params = JSON.parseObject(body(exchange));
            List<String> names = params.getJSONArray("datasetNames") == null ? List.of()
                    : params.getJSONArray("datasetNames").toJavaList(String.class);
            return !datasourceSources(service(required(query, "serviceName")), params.getString("datasourceName"),
                    source -> names.contains(source.getJSONObject("ConnectionInfo").getString("dataset_name"))).isEmpty();
        });

        route("GET", "/manager/files/dirs", (exchange, query) -> diskDirectory(onDisk(query.get("filePath")), query.get("includeSuffix"),
                Boolean.parseBoolean(query.get("filterFile"))));
        route("GET", "/manager/files/exist", (exchange, query) -> {
            if (!Files.exists(onDisk(required(query, "filePath")))) {
                throw new NodeError(404, "路径 [" + query.get("filePath") + "] 不存在");
            }
            return true;
        });
        route("POST", "/manager/files/mkdirs", (exchange, query) -> {
            Path parent = onDisk(required(query, "filePath"));
            Path folder = onDisk(diskPath(parent) + "/" + required(query, "folderName"));
            if (!Files.isDirectory(parent)) {
                throw new NodeError(404, "目录 [" + query.get("filePath") + "] 不存在");
            }
            if (Files.exists(folder)) {
                throw new NodeError(409, "目录 [" + diskPath(folder) + "] 已存在");
            }
            Files.createDirectories(folder);
            return true;
        });
        route("POST", "/manager/files/upload", (exchange, query) -> uploadToDisk(multipart(exchange)));
        route("POST", "/rest/services/geoprocessing/runmodel", (exchange, query) -> {
            try {
                return runModel(JSON.parseObject(body(exchange)));
            } catch (NodeError e) {
                // the geoprocessing services answer their errors in the body
                return Map.of("resultcode", "error", "message", e.getMessage());
            }
        });
        route("POST", "/rest/services/geometry/operator", (exchange, query) -> geometryOperator(JSON.parseObject(body(exchange))));
        route("POST", "/rest/services/shp/export", (exchange, query) -> exportFeatures(required(query, "data"), query.get("geoSRS")));

        route("POST", "/manager/scales/import", (exchange, query) -> scaleModel(multipart(exchange).get("dataFile")));
        route("POST", "/manager/scales/export", (exchange, query) -> {
            String path = SCALES + UUID.randomUUID() + ".json";
            SHARED_FILES.put(path, JSON.toJSONBytes(scales(JSON.parseObject(body(exchange)))));
            return path;
        });

        route("GET", "/manager/files/download", (exchange, query) -> file(required(query, "filePath")));

        route("POST", "/manager/datacatalog/testconnect", (exchange, query) -> reachable(JSON.parseObject(required(query, "connInfo"))));
        route("POST", "/manager/datacatalog/workspace/exist", (exchange, query) -> DATABASES.containsKey(
                databaseKey(JSON.parseObject(required(query, "connInfo")))));
        route("POST", "/manager/datacatalog/workspace/create", (exchange, query) -> createWorkspace(JSON.parseObject(required(query, "connInfo"))));
        route("POST", "/manager/datacatalog/upload", (exchange, query) -> upload(multipart(exchange)));
        route("POST", "/manager/datacatalog/import", (exchange, query) -> importData(query));
        route("GET", "/manager/datacatalog/import/status", (exchange, query) -> {
            JSONObject task = tasks.get(required(query, "taskId"));
            if (task == null) {
                throw new NodeError(404, "任务 [" + query.get("taskId") + "] 不存在");
            }
            advance(task);
            return task;
        });
        route("POST", "/manager/datacatalog/datasets", (exchange, query) -> databaseDatasets(JSON.parseObject(required(query, "connInfo")),
                query.get("geometryTypes")));
        route("POST", "/manager/datacatalog/dataset", (exchange, query) -> databaseDataset(JSON.parseObject(required(query, "connInfo")),
                required(query, "datasetNames")));
        route("POST", "/manager/datacatalog/fields", (exchange, query) -> fields(dataset(query), queryValues(exchange, "fieldNames")));
        route("POST", "/manager/datacatalog/features", (exchange, query) -> features(dataset(query), query));
        route("POST", "/manager/datacatalog/features/add", (exchange, query) -> addFeatures(dataset(query), required(query, "geojson")));
        route("POST", "/manager/datacatalog/features/update", (exchange, query) -> updateFeatures(dataset(query),
                required(query, "geojson")));
        route("POST", "/manager/datacatalog/features/delete", (exchange, query) -> deleteFeatures(dataset(query), required(query, "ids")));
        route("POST", "/manager/datacatalog/datasets/add", (exchange, query) -> addDataset(JSON.parseObject(body(exchange))));
        route("POST", "/manager/datacatalog/datasets/update", (exchange, query) -> updateDataset(
                database(JSON.parseObject(required(query, "connInfo"))), required(query, "datasetName"),
                JSON.parseObject(required(query, "metainfo"))));
        route("POST", "/manager/datacatalog/datasets/delete", (exchange, query) -> deleteDatasets(
                database(JSON.parseObject(required(query, "connInfo"))), JSON.parseArray(required(query, "datasetNames"))));
        route("POST", "/manager/datacatalog/indexes", (exchange, query) -> index(dataset(query)));
        route("POST", "/manager/datacatalog/indexes/add", (exchange, query) -> addIndex(dataset(query), query.get("attributeIndex"),
                query.get("spatialIndexType"), flag(query, "autoUpdateSpatialIndex")));
        route("POST", "/manager/datacatalog/indexes/update", (exchange, query) -> updateIndex(dataset(query),
                flag(query, "rebuildSpatialIndex"), flag(query, "autoUpdateSpatialIndex")));
        route("POST", "/manager/datacatalog/indexes/delete", (exchange, query) -> deleteIndex(dataset(query), query.get("attributeIndex"),
                flag(query, "dropSpatialIndex")));
    }

    private void route(String method, String path, Route route) {
        routes.put(method + " " + CONTEXT + path, route);
    }

    @Override
    protected void handle(HttpExchange exchange, String requestPath, Map<String, String> query) throws IOException {
        // a path behind the proxy segment of a service (/{service}-proxy/kqgis/...) is the node's own path
        String path = Objects.requireNonNullElse(behindProxy(requestPath), requestPath);
        Route route = routes.get(exchange.getRequestMethod() + " " + path);
        if (route == null && "GET".equals(exchange.getRequestMethod()) && path.startsWith(CONTEXT + "/" + KQMD)) {
            // the files of the services: GET /kqgis/kqmd/<folder>/<name><suffix>
            route = (e, q) -> file(path.substring(CONTEXT.length() + 1));
        }
        String shared = path.startsWith(CONTEXT + "/") ? path.substring(CONTEXT.length() + 1) : path.substring(1);
        if (route == null && "GET".equals(exchange.getRequestMethod()) && SHARED_FILES.containsKey(shared)) {
            // the files written for download: GET /kqgis/scales/<id>.json, /export/<id>.zip
            route = (e, q) -> new FileAnswer(shared.substring(shared.lastIndexOf('/') + 1), SHARED_FILES.get(shared));
        }
        String aggrPrefix = CONTEXT + "/aggregation/manager/";
        if (route == null && "GET".equals(exchange.getRequestMethod()) && path.startsWith(aggrPrefix) && path.endsWith("/getinfo")) {
            // a service group: GET /kqgis/aggregation/manager/<name>/getinfo
            route = (e, q) -> aggrGroup(path.substring(aggrPrefix.length(), path.length() - "/getinfo".length()));
        }
        String mapPrefix = CONTEXT + "/rest/services/";
        if (route == null && "GET".equals(exchange.getRequestMethod()) && path.startsWith(mapPrefix) && path.endsWith("/map")
                && path.length() > mapPrefix.length() + "/map".length()) {
            // the map of a running map service: GET /kqgis/rest/services/<name>/map
            route = (e, q) -> mapMetadata(path.substring(mapPrefix.length(), path.length() - "/map".length()));
        }
        String mapServer = "/MapServer";
        if (route == null && "GET".equals(exchange.getRequestMethod()) && path.startsWith(mapPrefix) && path.contains(mapServer)) {
            // an OGC service of a running map service: GET /kqgis/rest/services/<name>/MapServer[/...], its capabilities
            // (REQUEST=GetCapabilities&SERVICE=WMS|WMTS|...) or its map metadata (f=json)
            String name = path.substring(mapPrefix.length(), path.indexOf(mapServer));
            route = (e, q) -> "GetCapabilities".equalsIgnoreCase(q.get("REQUEST")) ? capabilities(mapMetadata(name), q.get("SERVICE"))
                    : mapMetadata(name);
        }
        if (route == null) {
            reply(exchange, 404, JSON.toJSONString(Map.of("message", "no such path: " + exchange.getRequestMethod() + " " + path)));
            return;
        }
        try {
            Object answer = route.answer(exchange, query);
            if (answer instanceof Capabilities) {
                exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
                reply(exchange, 200, ((Capabilities) answer).xml);
            } else if (answer instanceof FileAnswer) {
                FileAnswer file = (FileAnswer) answer;
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''"
                        + URLEncoder.encode(file.name, StandardCharsets.UTF_8).replace("+", "%20"));
                replyBytes(exchange, 200, file.content);
            } else {
                replyJson(exchange, answer);
            }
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
    private JSONObject publish(String name, String type, String alias, String status) {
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
        return service;
    }

    /**
     * A new service sent to the node: checks its type and that its name is free, and publishes it stopped, with its
     * alias (the service name when none), description and owner. The name is folder.servicename outside {root}.
     */
    private JSONObject newService(String folderName, String serviceName, String type, String alias, String description,
                                  String owner) {
        if (!isSet(serviceName)) {
            throw new NodeError(400, "缺少参数 servicename");
        }
        if (!isSet(type)) {
            throw new NodeError(400, "缺少参数 serviceType");
        }
        if (serviceTypes.stream().noneMatch(t -> type.equals(t.getString("name")))) {
            throw new NodeError(400, "节点不支持服务类型 [" + type + "]");
        }
        String folder = isSet(folderName) ? folderName : ROOT_FOLDER;
        String name = ROOT_FOLDER.equals(folder) ? serviceName : folder + "." + serviceName;
        synchronized (services) {
            if (services.containsKey(name) || aggrServices.containsKey(name)) {
                throw new NodeError(409, "服务 [" + name + "] 已存在");
            }
            JSONObject service = publish(name, type, isSet(alias) ? alias : serviceName, STOPPED);
            service.put("description", description == null ? "" : description);
            if (isSet(owner)) {
                service.put("owner", owner);
            }
            return service;
        }
    }

    /**
     * Deploys a service from its files (multipart): file (the service file; or configfile, its text in Base64),
     * networkconfig, thumbfile, and the fields of the deploy parameters. The files are kept under
     * kqmd/<folder>/<name> with the suffix of the type; a map service also has <name>.json, its configuration.
     */
    private JSONObject deploy(Map<String, Part> parts) {
        byte[] content = isFile(parts.get("file")) ? parts.get("file").content : null;
        if (content == null && isSet(text(parts, "configfile"))) {
            content = Base64.getDecoder().decode(text(parts, "configfile").trim());
        }
        if (content == null) {
            throw new NodeError(400, "缺少服务文件 file");
        }
        String type = text(parts, "serviceType");
        JSONObject service = newService(text(parts, "foldername"), text(parts, "servicename"), type,
                text(parts, "aliasname"), text(parts, "description"), text(parts, "owner"));
        String name = service.getString("name");
        if (isSet(text(parts, "isDefaultTheme"))) {
            service.put("isDefaultTheme", Boolean.parseBoolean(text(parts, "isDefaultTheme")));
        }
        String tileStorageInfo = text(parts, "tileStorageInfo");
        if (isSet(tileStorageInfo)) {
            service.put("TileStorageVersion", isSet(text(parts, "storeVersion")) ? text(parts, "storeVersion") : "2.0");
            service.put("TileStorageInfo", JSON.parseObject(tileStorageInfo));
        } else if (isSet(text(parts, "cachepathtype"))) {
            service.put("TileStorageVersion", "1.0");
            service.put("cachepathtype", text(parts, "cachepathtype"));
        }
        String cachePath = isSet(text(parts, "tilepath")) ? text(parts, "tilepath") : text(parts, "cachePath");
        if (isSet(cachePath)) {
            service.put("cachepath", cachePath);
        }
        if (isSet(text(parts, "cachefolderName"))) {
            service.put("cachefolderName", text(parts, "cachefolderName"));
        }
        service.put("hasDistributedCache", distributedStore(service));
        String base = KQMD + name.replace('.', '/');
        keep(name, base + fileSuffix(type), content);
        if (isFile(parts.get("networkconfig"))) {
            keep(name, base + ".json", parts.get("networkconfig").content);
        }
        keepThumb(service, base, parts.get("thumbfile"));
        return service;
    }

    /**
     * Creates a service from data layers (multipart): layers (JSON; none makes a service without layers, as a
     * migrated one is sent), serviceType, foldername and owner (URL-encoded), servicename, aliasname, description,
     * tilepath, isDefaultTheme, scaleinfo, srs, thumbfile.
     */
    private JSONObject createData(Map<String, Part> parts) {
        String layers = text(parts, "layers");
        JSONArray layerArray = isSet(layers) ? JSON.parseArray(layers) : new JSONArray();
        String folder = text(parts, "foldername");
        String owner = text(parts, "owner");
        JSONObject service = newService(folder == null ? null : URLDecoder.decode(folder, StandardCharsets.UTF_8),
                text(parts, "servicename"), text(parts, "serviceType"), text(parts, "aliasname"), text(parts, "description"),
                owner == null ? null : URLDecoder.decode(owner, StandardCharsets.UTF_8));
        service.put("layers", layerArray);
        if (isSet(text(parts, "scaleinfo"))) {
            service.put("scaleinfo", JSON.parse(text(parts, "scaleinfo")));
        }
        if (isSet(text(parts, "srs"))) {
            service.put("srs", text(parts, "srs"));
        }
        if (isSet(text(parts, "tilepath"))) {
            service.put("cachepath", text(parts, "tilepath"));
        }
        if (isSet(text(parts, "isDefaultTheme"))) {
            service.put("isDefaultTheme", Boolean.parseBoolean(text(parts, "isDefaultTheme")));
        }
        String name = service.getString("name");
        String base = KQMD + name.replace('.', '/');
        keep(name, base + fileSuffix(service.getString("serviceType")), JSON.toJSONBytes(service));
        keepThumb(service, base, parts.get("thumbfile"));
        return service;
    }

    /**
     * Creates a tile service on the caches of a tile store (form): servicename, foldername, serviceType, cacheMode,
     * tileStorageInfo, storageInfo, cachePath, minLevel, maxLevel, tileFormat, epsg, wkt.
     */
    private JSONObject createTile(Map<String, String> query) {
        String tileStorageInfo = isSet(query.get("tileStorageInfo")) ? query.get("tileStorageInfo") : query.get("storageInfo");
        if (!isSet(tileStorageInfo) && !isSet(query.get("cachePath"))) {
            throw new NodeError(400, "缺少参数 tileStorageInfo 或 cachePath");
        }
        JSONObject service = newService(query.get("foldername"), query.get("servicename"), query.get("serviceType"),
                null, null, null);
        service.put("cacheMode", query.get("cacheMode"));
        if (isSet(tileStorageInfo) && tileStorageInfo.trim().startsWith("{")) {
            service.put("TileStorageVersion", "2.0");
            service.put("TileStorageInfo", JSON.parseObject(tileStorageInfo));
        }
        if (isSet(query.get("cachePath"))) {
            service.put("cachepath", query.get("cachePath"));
        }
        putTileSettings(service, query);
        service.put("hasDistributedCache", distributedStore(service));
        String name = service.getString("name");
        keep(name, KQMD + name.replace('.', '/') + fileSuffix(service.getString("serviceType")), JSON.toJSONBytes(service));
        return service;
    }

    /**
     * Changes the levels, tile format and spatial reference of a tile service (the values sent).
     */
    private JSONObject editTile(Map<String, String> query) {
        JSONObject service = service(required(query, "serviceName"));
        if (!"TileService".equals(service.getString("serviceType"))) {
            throw new NodeError(400, "服务 [" + service.getString("name") + "] 不是瓦片服务");
        }
        putTileSettings(service, query);
        return service;
    }

    private static void putTileSettings(JSONObject service, Map<String, String> query) {
        for (String key : List.of("minLevel", "maxLevel", "epsg")) {
            if (isSet(query.get(key))) {
                service.put(key, Integer.parseInt(query.get(key)));
            }
        }
        for (String key : List.of("tileFormat", "wkt")) {
            if (isSet(query.get(key))) {
                service.put(key, query.get(key));
            }
        }
    }

    /**
     * Whether the cache store of a service is a database (where tiles can be cut by several nodes at once).
     */
    private static boolean distributedStore(JSONObject service) {
        JSONObject storage = service.getJSONObject("TileStorageInfo");
        if (storage != null) {
            return !storage.getBooleanValue("isFilePath") && !storage.getBooleanValue("isFolderPath");
        }
        return "mongodb".equalsIgnoreCase(service.getString("cachepathtype"));
    }

    /**
     * The suffix of the service file of a type, under kqmd/.
     */
    private static String fileSuffix(String type) {
        switch (type) {
            case "MapService":
                return ".kqmdx";
            case "DataService":
            case "SpatialAnalysisService":
                return ".kqdata";
            case "3DService":
                return ".kq3d";
            case "RealSpaceService":
                return ".kqrealspace";
            case "NetworkService":
                return ".network";
            case "PlottingService":
                return ".kqplotting";
            case "ImageService":
                return ".kqimage";
            default:
                return ".config";
        }
    }

    private void keep(String serviceName, String path, byte[] content) {
        files.put(path, content);
        serviceFiles.computeIfAbsent(serviceName, n -> Collections.synchronizedList(new ArrayList<>())).add(path);
    }

    private void keepThumb(JSONObject service, String base, Part thumb) {
        if (isFile(thumb)) {
            String suffix = thumb.filename.contains(".") ? thumb.filename.substring(thumb.filename.lastIndexOf('.')) : ".png";
            keep(service.getString("name"), base + suffix, thumb.content);
            service.put("thumbFileName", service.getString("name") + suffix);
            service.put("thumbUrl", CONTEXT + "/" + base + suffix);
        }
    }

    /**
     * A file of the node: one it received, or the configuration (kqmd/.../<name>.json) of a map service.
     */
    private FileAnswer file(String filePath) {
        String path = filePath.startsWith("/") ? filePath.substring(1) : filePath;
        byte[] content = files.get(path);
        if (content == null && path.startsWith(KQMD) && path.endsWith(".json")) {
            String name = path.substring(KQMD.length(), path.length() - ".json".length()).replace('/', '.');
            JSONObject service = services.get(name);
            if (service != null && "MapService".equals(service.getString("serviceType"))) {
                content = JSON.toJSONBytes(service);
            }
        }
        if (content == null) {
            throw new NodeError(404, "文件 [" + filePath + "] 不存在");
        }
        return new FileAnswer(path.substring(path.lastIndexOf('/') + 1), content);
    }

    /**
     * Starts or stops a service.
     */
    private boolean setStatus(String name, String status) {
        service(name).put("status", status);
        return true;
    }

    /**
     * Deletes a stopped service with its files.
     */
    private boolean delete(String name) {
        synchronized (services) {
            JSONObject service = service(name);
            if (RUNNING.equals(service.getString("status"))) {
                throw new NodeError(409, "服务 [" + name + "] 正在运行, 请先停止");
            }
            services.remove(name);
        }
        List<String> paths = serviceFiles.remove(name);
        if (paths != null) {
            paths.forEach(files::remove);
        }
        return true;
    }

    /**
     * Changes the alias and description of a stopped service: {name, aliasname, description, serviceTags}.
     */
    private boolean update(JSONObject props) {
        if (props == null) {
            throw new NodeError(400, "缺少服务属性");
        }
        JSONObject service = service(props.getString("name"));
        if (RUNNING.equals(service.getString("status"))) {
            throw new NodeError(409, "服务 [" + service.getString("name") + "] 正在运行, 请先停止");
        }
        if (props.containsKey("aliasname")) {
            service.put("aliasName", props.getString("aliasname"));
        }
        if (props.containsKey("description")) {
            service.put("description", props.getString("description"));
        }
        if (props.containsKey("serviceTags")) {
            service.put("serviceTags", props.getString("serviceTags"));
        }
        return true;
    }

    /**
     * The metadata of a service: a common service's, or the capability of a service at its URL.
     */
    private JSONObject metadata(String name) {
        JSONObject common = commonServices.get(name);
        if (common != null) {
            return common;
        }
        JSONObject service = service(name);
        JSONObject capability = new JSONObject(true);
        capability.put("alias", service.getString("aliasName"));
        capability.put("serviceUrl", service.getString("url"));
        JSONObject metadata = new JSONObject(true);
        metadata.put("serviceName", name);
        metadata.put("isCommonService", false);
        metadata.put("capbilities", List.of(capability));
        return metadata;
    }

    /**
     * The map metadata of a running map service: its layers and spatial reference.
     */
    private JSONObject mapMetadata(String name) {
        JSONObject service = service(name);
        if (!"MapService".equals(service.getString("serviceType"))) {
            throw new NodeError(400, "服务 [" + name + "] 不是地图服务");
        }
        if (!RUNNING.equals(service.getString("status"))) {
            throw new NodeError(409, "服务 [" + name + "] 未启动");
        }
        JSONArray layers = new JSONArray();
        for (JSONObject datasource : datasources(service).values()) {
            for (Object layer : datasource.getJSONArray("layers")) {
                JSONObject entry = new JSONObject(true);
                entry.put("name", layer);
                entry.put("datasource", datasource.getString("name"));
                layers.add(entry);
            }
        }
        JSONObject metadata = new JSONObject(true);
        metadata.put("name", name);
        metadata.put("aliasName", service.getString("aliasName"));
        metadata.put("layers", layers);
        metadata.put("srs", service.getString("srs"));
        return metadata;
    }

    /**
     * The data sources of a service from its layers: by name (the database, or the connection type and its
     * number), with the connection (no password), the published datasets and the layers.
     */
    private static Map<String, JSONObject> datasources(JSONObject service) {
        Map<String, JSONObject> datasources = new LinkedHashMap<>();
        JSONArray layers = service.getJSONArray("layers");
        if (layers == null) {
            return datasources;
        }
        for (int i = 0; i < layers.size(); i++) {
            JSONArray sources = layers.getJSONObject(i).getJSONArray("datasources");
            if (sources == null) {
                continue;
            }
            for (int j = 0; j < sources.size(); j++) {
                JSONObject source = sources.getJSONObject(j);
                JSONObject conn = source.getJSONObject("ConnectionInfo");
                if (conn == null) {
                    continue;
                }
                String name = isSet(conn.getString("database")) ? conn.getString("database")
                        : conn.getString("connecttype") + (datasources.size() + 1);
                JSONObject datasource = datasources.computeIfAbsent(name, n -> {
                    JSONObject entry = new JSONObject(true);
                    entry.put("name", n);
                    entry.put("datasourceType", conn.getString("connecttype"));
                    entry.put("connInfo", connInfo(conn));
                    entry.put("datasets", new JSONArray());
                    entry.put("layers", new JSONArray());
                    return entry;
                });
                if (isSet(conn.getString("dataset_name"))) {
                    datasource.getJSONArray("datasets").add(conn.getString("dataset_name"));
                }
                if (isSet(source.getString("layerName"))) {
                    datasource.getJSONArray("layers").add(source.getString("layerName"));
                }
            }
        }
        return datasources;
    }

    /**
     * The connection of a data source as the node shows it: without the password and the dataset of a layer.
     */
    private static JSONObject connInfo(JSONObject conn) {
        JSONObject connection = new JSONObject(true);
        connection.putAll(conn);
        connection.remove("password");
        connection.remove("dataset_name");
        return connection;
    }

    private static JSONObject datasource(JSONObject service, String datasourceName) {
        JSONObject datasource = datasources(service).get(datasourceName);
        if (datasource == null) {
            throw new NodeError(404, "数据源 [" + datasourceName + "] 不存在");
        }
        return datasource;
    }

    /**
     * The datasets of a data source of a service: those of its database (only the published ones with onlyPublish),
     * or the published ones when the database is not reached.
     */
    private static List<JSONObject> serviceDatasets(JSONObject service, String datasourceName, boolean onlyPublish) {
        List<JSONObject> answer = new ArrayList<>();
        for (JSONObject datasource : datasources(service).values()) {
            if (isSet(datasourceName) && !datasourceName.equals(datasource.getString("name"))) {
                continue;
            }
            JSONArray published = datasource.getJSONArray("datasets");
            Map<String, JSONObject> database = DATABASES.get(databaseKey(datasource.getJSONObject("connInfo")));
            if (database == null) {
                for (Object name : published) {
                    JSONObject dataset = new JSONObject(true);
                    dataset.put("name", name);
                    answer.add(dataset);
                }
                continue;
            }
            for (JSONObject dataset : database.values()) {
                if (!onlyPublish || published.contains(dataset.getString("name"))) {
                    answer.add(datasetInfo(dataset));
                }
            }
        }
        return answer;
    }

    /**
     * A tile store described by a storage JSON: its connection ({server, database, ...}, or {path}).
     */
    private static JSONObject storageConnection(String storageInfo) {
        JSONObject storage = JSON.parseObject(storageInfo);
        if (storage == null) {
            throw new NodeError(400, "storageInfo 不是 JSON");
        }
        JSONObject conn = storage.getJSONObject("connInfo");
        JSONObject connection = new JSONObject(true);
        if (conn != null) {
            connection.putAll(conn);
        } else {
            connection.putAll(storage);
        }
        if (!connection.containsKey("type") && storage.containsKey("type")) {
            connection.put("type", storage.getString("type"));
        }
        return connection;
    }

    /**
     * Whether a connection is reached: a server (host:port, or host with the port in instance or the default port
     * of its kind) answers a TCP connection; a path exists on this machine or among the files of the node.
     */
    private boolean reachable(JSONObject conn) {
        if (conn == null) {
            return false;
        }
        String server = conn.getString("server");
        if (isSet(server)) {
            String host = server;
            int port = -1;
            if (server.contains(":")) {
                host = server.substring(0, server.lastIndexOf(':'));
                port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1).trim());
            } else if (isSet(conn.getString("instance")) && conn.getString("instance").matches("\\d+")) {
                port = Integer.parseInt(conn.getString("instance"));
            } else {
                port = defaultPort(String.valueOf(conn.getString("connecttype")) + conn.getString("driver") + conn.getString("type"));
            }
            if (port < 0) {
                return false;
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 3000);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        for (String key : List.of("path", "filepath", "folderpath")) {
            String path = conn.getString(key);
            if (isSet(path)) {
                String relative = path.startsWith("/") ? path.substring(1) : path;
                return Files.exists(Path.of(path)) || files.keySet().stream().anyMatch(f -> f.startsWith(relative));
            }
        }
        return false;
    }

    private static int defaultPort(String kind) {
        String k = kind.toLowerCase();
        if (k.contains("mongo")) {
            return 27017;
        }
        if (k.contains("postgre")) {
            return 5432;
        }
        if (k.contains("mysql")) {
            return 3306;
        }
        if (k.contains("oracle")) {
            return 1521;
        }
        if (k.contains("dm")) {
            return 5236;
        }
        return -1;
    }

    /**
     * Whether a tile service keeps its caches in the store of the given connection.
     */
    private static boolean inStore(JSONObject service, JSONObject conn) {
        JSONObject storage = service.getJSONObject("TileStorageInfo");
        if (storage == null) {
            return isSet(conn.getString("path")) && conn.getString("path").equals(service.getString("cachepath"));
        }
        if (isSet(conn.getString("type")) && !conn.getString("type").equals(storage.getString("type"))) {
            return false;
        }
        JSONObject own = storage.getJSONObject("connInfo");
        if (own != null) {
            return Objects.equals(own.getString("server"), conn.getString("server"))
                    && Objects.equals(own.getString("database"), conn.getString("database"));
        }
        return isSet(conn.getString("path")) && conn.getString("path").equals(storage.getString("path"));
    }

    /**
     * The tile catalogues (cache folders) of a reachable tile store: those of the tile services of this node kept there.
     */
    private List<String> tileCatalogs(String storageInfo) {
        JSONObject conn = storageConnection(storageInfo);
        if (!reachable(conn)) {
            throw new NodeError(400, "无法连接瓦片存储");
        }
        List<String> catalogs = new ArrayList<>();
        synchronized (services) {
            for (JSONObject service : services.values()) {
                if (inStore(service, conn)) {
                    JSONObject storage = service.getJSONObject("TileStorageInfo");
                    String folder = storage != null && isSet(storage.getString("folderName")) ? storage.getString("folderName")
                            : isSet(service.getString("cachefolderName")) ? service.getString("cachefolderName") : service.getString("name");
                    if (!catalogs.contains(folder)) {
                        catalogs.add(folder);
                    }
                }
            }
        }
        Collections.sort(catalogs);
        return catalogs;
    }

    /**
     * The cache of a tile store (or at cachePath) of a tile service of this node, with its levels, format and
     * spatial reference; "false" stands for a parameter not given.
     */
    private JSONObject cacheInfo(String cacheMode, String storageInfo, String cachePath) {
        JSONObject conn = isSet(storageInfo) && !"false".equals(storageInfo) ? storageConnection(storageInfo) : null;
        String path = isSet(cachePath) && !"false".equals(cachePath) ? cachePath : null;
        if (conn == null && path == null) {
            throw new NodeError(400, "缺少参数 storageInfo 或 cachePath");
        }
        synchronized (services) {
            for (JSONObject service : services.values()) {
                if (!service.containsKey("TileStorageInfo") && !service.containsKey("cachepath")) {
                    continue;
                }
                boolean match = conn != null ? inStore(service, conn) : path.equals(service.getString("cachepath"));
                if (!match || (isSet(cacheMode) && service.containsKey("cacheMode") && !cacheMode.equals(service.getString("cacheMode")))) {
                    continue;
                }
                JSONObject info = new JSONObject(true);
                info.put("serviceName", service.getString("name"));
                for (String key : List.of("cacheMode", "minLevel", "maxLevel", "tileFormat", "epsg", "wkt", "TileStorageInfo", "cachepath")) {
                    if (service.containsKey(key)) {
                        info.put(key, service.get(key));
                    }
                }
                return info;
            }
        }
        throw new NodeError(404, "未找到缓存");
    }

    /**
     * The key of a database among DATABASES: its kind, server, instance, database and user.
     */
    private static String databaseKey(JSONObject conn) {
        return String.join("|", String.valueOf(conn.getString("connecttype")), String.valueOf(conn.getString("server")),
                String.valueOf(conn.getString("instance")), String.valueOf(conn.getString("database")),
                String.valueOf(conn.getString("user")));
    }

    private boolean createWorkspace(JSONObject conn) {
        if (!reachable(conn)) {
            throw new NodeError(400, "无法连接数据库");
        }
        DATABASES.putIfAbsent(databaseKey(conn), new ConcurrentHashMap<>());
        return true;
    }

    /**
     * Receives a file to import (multipart: file, fileName, chunks, chunk, origSize, chunkSize), chunk by chunk;
     * once whole it is kept under upload/<uuid>/ and the answer is {filePath, newFilename, uuid, guid}.
     */
    private Map<String, String> upload(Map<String, Part> parts) throws IOException {
        Part file = parts.get("file");
        if (file == null) {
            throw new NodeError(400, "缺少文件 file");
        }
        String fileName = isSet(text(parts, "fileName")) ? text(parts, "fileName") : file.filename;
        int chunks = isSet(text(parts, "chunks")) ? Integer.parseInt(text(parts, "chunks")) : 1;
        int chunk = isSet(text(parts, "chunk")) ? Integer.parseInt(text(parts, "chunk")) : 0;
        String key = fileName + "|" + text(parts, "origSize");
        ByteArrayOutputStream whole = chunk == 0 ? new ByteArrayOutputStream() : uploads.get(key);
        if (whole == null) {
            throw new NodeError(400, "分块 " + chunk + " 之前的分块未上传");
        }
        whole.write(file.content);
        Map<String, String> answer = new LinkedHashMap<>();
        if (chunk < chunks - 1) {
            uploads.put(key, whole);
            answer.put("chunk", String.valueOf(chunk));
            return answer;
        }
        uploads.remove(key);
        String uuid = UUID.randomUUID().toString();
        String dir = "upload/" + uuid;
        files.put(dir + "/" + fileName, whole.toByteArray());
        answer.put("filePath", dir);
        answer.put("newFilename", fileName);
        answer.put("uuid", uuid);
        answer.put("guid", UUID.nameUUIDFromBytes(whole.toByteArray()).toString());
        return answer;
    }

    /**
     * Imports the files of a folder of the node (source {"connInfo": {"connecttype": "Folder", "filepath"}}) into a
     * database with a workspace (target {"connInfo": {...}}): each GeoJSON file, and each GeoJSON entry of a .zip,
     * becomes a dataset named by its "name" (else the file name), with its geometry type, spatial reference (crs,
     * else WGS 84 as GeoJSON says) and features. The files are read at once (an error there fails the task); the
     * datasets are then imported one per import/status of the task.
     */
    private JSONObject importData(Map<String, String> query) {
        JSONObject source = JSON.parseObject(required(query, "source")).getJSONObject("connInfo");
        JSONObject target = JSON.parseObject(required(query, "target")).getJSONObject("connInfo");
        boolean overwrite = Boolean.parseBoolean(query.get("overwrite"));
        boolean append = Boolean.parseBoolean(query.get("append"));
        String taskId = UUID.randomUUID().toString();
        JSONObject progress = new JSONObject(true);
        Deque<Runnable> steps = new ArrayDeque<>();
        try {
            Map<String, JSONObject> database = DATABASES.get(databaseKey(target));
            if (database == null) {
                throw new NodeError(400, "目标数据库的工作空间不存在");
            }
            String dir = source.getString("filepath");
            if (!isSet(dir)) {
                throw new NodeError(400, "缺少源目录 filepath");
            }
            String prefix = (dir.startsWith("/") ? dir.substring(1) : dir) + "/";
            for (Map.Entry<String, byte[]> entry : new ArrayList<>(files.entrySet())) {
                if (!entry.getKey().startsWith(prefix)) {
                    continue;
                }
                String fileName = entry.getKey().substring(prefix.length());
                if (fileName.toLowerCase().endsWith(".zip")) {
                    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(entry.getValue()), StandardCharsets.UTF_8)) {
                        for (ZipEntry zipEntry = zip.getNextEntry(); zipEntry != null; zipEntry = zip.getNextEntry()) {
                            String entryName = zipEntry.getName().substring(zipEntry.getName().lastIndexOf('/') + 1);
                            if (!zipEntry.isDirectory() && isGeojson(entryName)) {
                                steps.add(importStep(database, entryName, zip.readAllBytes(), overwrite, append));
                            }
                        }
                    } catch (IOException e) {
                        throw new NodeError(400, "无法读取压缩包 " + fileName + ": " + e.getMessage());
                    }
                } else if (isGeojson(fileName)) {
                    steps.add(importStep(database, fileName, entry.getValue(), overwrite, append));
                } else {
                    throw new NodeError(400, "不支持的文件格式: " + fileName);
                }
            }
            if (steps.isEmpty()) {
                throw new NodeError(400, "目录 [" + dir + "] 中没有数据");
            }
            progress.put("status", 0);
            progress.put("message", "导入中");
        } catch (RuntimeException e) {
            steps.clear();
            progress.put("status", -1);
            progress.put("message", e.getMessage());
        }
        progress.put("allCount", steps.size());
        progress.put("finishedCount", 0);
        progress.put("succeedCount", 0);
        progress.put("progress", 0);
        JSONObject task = new JSONObject(true);
        task.put("taskId", taskId);
        task.put("mainProgress", progress);
        tasks.put(taskId, task);
        if (!steps.isEmpty()) {
            importSteps.put(taskId, steps);
        }
        return task;
    }

    private static boolean isGeojson(String fileName) {
        return fileName.toLowerCase().endsWith(".geojson") || fileName.toLowerCase().endsWith(".json");
    }

    /**
     * Reads a GeoJSON file to import; the step puts its dataset into the database (over one of the same name with
     * overwrite, after its features with append).
     */
    private static Runnable importStep(Map<String, JSONObject> database, String fileName, byte[] content, boolean overwrite,
                                       boolean append) {
        JSONObject geojson = JSON.parseObject(new String(content, StandardCharsets.UTF_8), Feature.OrderedField);
        if (geojson == null) {
            throw new NodeError(400, "文件 [" + fileName + "] 不是 GeoJSON");
        }
        String name = isSet(geojson.getString("name")) ? geojson.getString("name") : fileName.substring(0, fileName.lastIndexOf('.'));
        JSONArray features = geojson.getJSONArray("features") == null ? new JSONArray() : geojson.getJSONArray("features");
        JSONObject crs = geojson.getJSONObject("crs");
        String prj = crs != null && crs.getJSONObject("properties") != null
                ? crs.getJSONObject("properties").getString("name") : "EPSG:4326";
        return () -> {
            synchronized (database) {
                JSONObject existing = database.get(name);
                if (existing != null && !overwrite && !append) {
                    throw new NodeError(409, "数据集 [" + name + "] 已存在");
                }
                if (existing != null && append) {
                    synchronized (existing) {
                        appendFeatures(existing.getJSONArray("features"), features, true);
                    }
                    return;
                }
                JSONObject dataset = new JSONObject(true);
                dataset.put("name", name);
                dataset.put("geometryType", geometryType(features));
                dataset.put("prj", prj);
                JSONArray all = new JSONArray();
                appendFeatures(all, features, false);
                dataset.put("features", all);
                database.put(name, dataset);
            }
        };
    }

    /**
     * Imports the next dataset of an import task: counts it finished (and succeeded, or keeps its error as the
     * message); after the last the task is done (status 1, or -1 when one failed).
     */
    private void advance(JSONObject task) {
        synchronized (task) {
            Deque<Runnable> steps = importSteps.get(task.getString("taskId"));
            Runnable step = steps == null ? null : steps.poll();
            if (step == null) {
                return;
            }
            JSONObject progress = task.getJSONObject("mainProgress");
            try {
                step.run();
                progress.put("succeedCount", progress.getIntValue("succeedCount") + 1);
            } catch (RuntimeException e) {
                progress.put("message", e.getMessage());
            }
            int finished = progress.getIntValue("finishedCount") + 1;
            progress.put("finishedCount", finished);
            progress.put("progress", finished * 100 / progress.getIntValue("allCount"));
            if (steps.isEmpty()) {
                importSteps.remove(task.getString("taskId"));
                boolean succeeded = progress.getIntValue("succeedCount") == finished;
                progress.put("status", succeeded ? 1 : -1);
                if (succeeded) {
                    progress.put("message", "导入完成");
                }
            }
        }
    }

    /**
     * The geometry type of the first feature with a geometry.
     */
    private static String geometryType(JSONArray features) {
        for (int i = 0; i < features.size(); i++) {
            JSONObject geometry = features.getJSONObject(i).getJSONObject("geometry");
            if (geometry != null) {
                return geometry.getString("type");
            }
        }
        return null;
    }

    /**
     * Appends features to those of a dataset; those without an integer id (all with newIds) get the next free ids.
     */
    private static void appendFeatures(JSONArray all, List<?> features, boolean newIds) {
        List<Object> kept = new ArrayList<>(all);
        if (!newIds) {
            kept.addAll(features);
        }
        int next = 1;
        for (Object feature : kept) {
            Object id = ((JSONObject) feature).get("id");
            if (id instanceof Integer) {
                next = Math.max(next, (Integer) id + 1);
            }
        }
        for (Object item : features) {
            JSONObject feature = (JSONObject) item;
            if (newIds || !(feature.get("id") instanceof Integer)) {
                feature.put("id", next++);
            }
            all.add(feature);
        }
    }

    private static JSONObject datasetInfo(JSONObject dataset) {
        JSONObject info = new JSONObject(true);
        info.put("name", dataset.getString("name"));
        info.put("geometryType", dataset.getString("geometryType"));
        info.put("parentDatasetName", null);
        info.put("parentDataset", false);
        JSONObject srs = new JSONObject(true);
        srs.put("prj", dataset.getString("prj"));
        info.put("srs", srs);
        info.put("featureCount", dataset.getJSONArray("features").size());
        return info;
    }

    private static Map<String, JSONObject> database(JSONObject conn) {
        Map<String, JSONObject> database = DATABASES.get(databaseKey(conn));
        if (database == null) {
            throw new NodeError(404, "数据库的工作空间不存在");
        }
        return database;
    }

    /**
     * The datasets of a database; geometryTypes (a JSON array, blank for all) filters them.
     */
    private static List<JSONObject> databaseDatasets(JSONObject conn, String geometryTypes) {
        JSONArray types = isSet(geometryTypes) ? JSON.parseArray(geometryTypes) : null;
        List<JSONObject> answer = new ArrayList<>();
        for (JSONObject dataset : database(conn).values()) {
            if (types == null || types.isEmpty() || types.contains(dataset.getString("geometryType"))) {
                answer.add(datasetInfo(dataset));
            }
        }
        return answer;
    }

    /**
     * One dataset of a database; datasetNames is a JSON array holding its name.
     */
    private static JSONObject databaseDataset(JSONObject conn, String datasetNames) {
        JSONArray names = JSON.parseArray(datasetNames);
        String name = names == null || names.isEmpty() ? null : names.getString(0);
        JSONObject dataset = name == null ? null : database(conn).get(name);
        if (dataset == null) {
            throw new NodeError(404, "数据集 [" + name + "] 不存在");
        }
        return datasetInfo(dataset);
    }

    /**
     * The dataset of a request: datasetName in the database of connInfo.
     */
    private static JSONObject dataset(Map<String, String> query) {
        String name = required(query, "datasetName");
        JSONObject dataset = database(JSON.parseObject(required(query, "connInfo"))).get(name);
        if (dataset == null) {
            throw new NodeError(404, "数据集 [" + name + "] 不存在");
        }
        return dataset;
    }

    /**
     * A true/false parameter; null when not sent (or sent as "null").
     */
    private static Boolean flag(Map<String, String> query, String name) {
        String value = query.get(name);
        return isSet(value) && !"null".equals(value) ? Boolean.valueOf(value) : null;
    }

    /**
     * The fields {name, type} of a dataset, from the properties of its features in the order first seen; the type
     * is int, double or string by the values (int and double together give double). fieldNames (none for all)
     * keeps only those.
     */
    private static List<JSONObject> fields(JSONObject dataset, List<String> fieldNames) {
        Map<String, String> types = new LinkedHashMap<>();
        synchronized (dataset) {
            for (Object feature : dataset.getJSONArray("features")) {
                JSONObject properties = ((JSONObject) feature).getJSONObject("properties");
                if (properties != null) {
                    properties.forEach((name, value) -> types.put(name, fieldType(types.get(name), value)));
                }
            }
        }
        List<JSONObject> fields = new ArrayList<>();
        types.forEach((name, type) -> {
            if (fieldNames.isEmpty() || fieldNames.contains(name)) {
                JSONObject field = new JSONObject(true);
                field.put("name", name);
                field.put("type", type == null ? "string" : type);
                fields.add(field);
            }
        });
        return fields;
    }

    /**
     * The type of a field given the type known so far and one more value.
     */
    private static String fieldType(String known, Object value) {
        String type = value == null ? known
                : value instanceof Integer || value instanceof Long ? "int" : value instanceof Number ? "double" : "string";
        if (known == null || known.equals(type)) {
            return type;
        }
        return ("int".equals(known) || "double".equals(known)) && ("int".equals(type) || "double".equals(type)) ? "double" : "string";
    }

    /**
     * The features a filter keeps: blank for all, else one condition field = value (a number or 'text'), as is or
     * as {"where": "..."}.
     */
    private static Predicate<JSONObject> filter(String filter) {
        String where = isSet(filter) && filter.trim().startsWith("{") ? JSON.parseObject(filter).getString("where") : filter;
        if (where == null || where.isBlank()) {
            return feature -> true;
        }
        Matcher matcher = CONDITION.matcher(where);
        if (!matcher.matches()) {
            throw new NodeError(400, "不支持的过滤条件: " + where);
        }
        String field = matcher.group(1);
        String text = matcher.group(2);
        String number = matcher.group(3);
        return feature -> {
            JSONObject properties = feature.getJSONObject("properties");
            Object value = properties == null ? null : properties.get(field);
            if (value == null) {
                return false;
            }
            if (text != null) {
                return text.equals(value.toString());
            }
            if (value instanceof Number && number.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(value.toString()).compareTo(new BigDecimal(number)) == 0;
            }
            return number.equals(value.toString());
        };
    }

    /**
     * The features of a dataset the filter keeps, those from startIndex to toIndex (both included, counted among the
     * kept ones), without geometry when hasGeometry is false; totalCount is the number kept (with withTotalCount),
     * alone with countOnly.
     */
    private static JSONObject features(JSONObject dataset, Map<String, String> query) {
        Predicate<JSONObject> filter = filter(query.get("filter"));
        int start = isSet(query.get("startIndex")) ? Integer.parseInt(query.get("startIndex")) : 0;
        int to = isSet(query.get("toIndex")) ? Integer.parseInt(query.get("toIndex")) : Integer.MAX_VALUE;
        boolean hasGeometry = !"false".equals(query.get("hasGeometry"));
        boolean countOnly = Boolean.parseBoolean(query.get("countOnly"));
        JSONArray page = new JSONArray();
        int total = 0;
        synchronized (dataset) {
            for (Object item : dataset.getJSONArray("features")) {
                JSONObject feature = (JSONObject) item;
                if (!filter.test(feature)) {
                    continue;
                }
                if (!countOnly && total >= start && total <= to) {
                    JSONObject copy = new JSONObject(true);
                    copy.putAll(feature);
                    if (!hasGeometry) {
                        copy.remove("geometry");
                    }
                    page.add(copy);
                }
                total++;
            }
        }
        JSONObject collection = new JSONObject(true);
        collection.put("type", "FeatureCollection");
        if (!countOnly) {
            collection.put("features", page);
        }
        if (countOnly || Boolean.parseBoolean(query.get("withTotalCount"))) {
            collection.put("totalCount", total);
        }
        return collection;
    }

    /**
     * The features of a GeoJSON text: those of a FeatureCollection, or one Feature.
     */
    private static List<JSONObject> geojsonFeatures(String geojson) {
        JSONObject json = JSON.parseObject(geojson, Feature.OrderedField);
        if (json != null && "Feature".equals(json.getString("type"))) {
            return List.of(json);
        }
        JSONArray features = json == null ? null : json.getJSONArray("features");
        if (features == null) {
            throw new NodeError(400, "geojson 不是 Feature 或 FeatureCollection");
        }
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < features.size(); i++) {
            list.add(features.getJSONObject(i));
        }
        return list;
    }

    /**
     * Appends the features of a GeoJSON text to a dataset with new ids; the first geometry gives the geometry type
     * of a dataset without one.
     */
    private static boolean addFeatures(JSONObject dataset, String geojson) {
        List<JSONObject> features = geojsonFeatures(geojson);
        synchronized (dataset) {
            appendFeatures(dataset.getJSONArray("features"), features, true);
            if (dataset.getString("geometryType") == null) {
                dataset.put("geometryType", geometryType(dataset.getJSONArray("features")));
            }
        }
        return true;
    }

    /**
     * Replaces the properties and geometry (those sent) of the features of a dataset with the ids of the features of
     * a GeoJSON text; every id must be there.
     */
    private static boolean updateFeatures(JSONObject dataset, String geojson) {
        List<JSONObject> features = geojsonFeatures(geojson);
        synchronized (dataset) {
            List<JSONObject> targets = new ArrayList<>();
            for (JSONObject feature : features) {
                Integer id = feature.getInteger("id");
                if (id == null) {
                    throw new NodeError(400, "要素缺少 id");
                }
                targets.add(dataset.getJSONArray("features").stream().map(f -> (JSONObject) f)
                        .filter(f -> id.equals(f.getInteger("id"))).findFirst()
                        .orElseThrow(() -> new NodeError(404, "要素 [" + id + "] 不存在")));
            }
            for (int i = 0; i < features.size(); i++) {
                for (String key : List.of("properties", "geometry")) {
                    if (features.get(i).containsKey(key)) {
                        targets.get(i).put(key, features.get(i).get(key));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Removes the features of a dataset with the given ids (a JSON array).
     */
    private static boolean deleteFeatures(JSONObject dataset, String ids) {
        List<Integer> removed = JSON.parseArray(ids, Integer.class);
        synchronized (dataset) {
            dataset.getJSONArray("features").removeIf(f -> removed.contains(((JSONObject) f).getInteger("id")));
        }
        return true;
    }

    /**
     * Creates an empty dataset from {datasetName, geometryType, srs, connInfo}; answers its name.
     */
    private static String addDataset(JSONObject params) {
        if (params == null || !isSet(params.getString("datasetName")) || !isSet(params.getString("connInfo"))) {
            throw new NodeError(400, "缺少参数 datasetName 或 connInfo");
        }
        String name = params.getString("datasetName");
        JSONObject dataset = new JSONObject(true);
        dataset.put("name", name);
        dataset.put("geometryType", params.getString("geometryType"));
        dataset.put("prj", isSet(params.getString("srs")) ? params.getString("srs") : "EPSG:4326");
        dataset.put("features", new JSONArray());
        if (database(JSON.parseObject(params.getString("connInfo"))).putIfAbsent(name, dataset) != null) {
            throw new NodeError(409, "数据集 [" + name + "] 已存在");
        }
        return name;
    }

    /**
     * Renames a dataset (metainfo name) and sets its spatial reference (metainfo srs).
     */
    private static boolean updateDataset(Map<String, JSONObject> database, String name, JSONObject metainfo) {
        synchronized (database) {
            JSONObject dataset = database.get(name);
            if (dataset == null) {
                throw new NodeError(404, "数据集 [" + name + "] 不存在");
            }
            String newName = metainfo == null ? null : metainfo.getString("name");
            if (isSet(newName) && !newName.equals(name)) {
                if (database.containsKey(newName)) {
                    throw new NodeError(409, "数据集 [" + newName + "] 已存在");
                }
                database.remove(name);
                dataset.put("name", newName);
                database.put(newName, dataset);
            }
            if (metainfo != null && isSet(metainfo.getString("srs"))) {
                dataset.put("prj", metainfo.getString("srs"));
            }
        }
        return true;
    }

    /**
     * Removes datasets, all of which must be there.
     */
    private static boolean deleteDatasets(Map<String, JSONObject> database, JSONArray names) {
        synchronized (database) {
            for (Object name : names) {
                if (!database.containsKey(String.valueOf(name))) {
                    throw new NodeError(404, "数据集 [" + name + "] 不存在");
                }
            }
            names.forEach(name -> database.remove(String.valueOf(name)));
        }
        return true;
    }

    /**
     * The indexes of a dataset: {spatialIndexType (absent without one), autoUpdateSpatialIndex, attributeIndex:
     * [{name, isUnique, isAscending, fieldNames}]}.
     */
    private static JSONObject index(JSONObject dataset) {
        synchronized (dataset) {
            JSONObject index = dataset.getJSONObject("index");
            if (index == null) {
                index = new JSONObject(true);
                index.put("autoUpdateSpatialIndex", false);
                index.put("attributeIndex", new JSONArray());
                dataset.put("index", index);
            }
            return index;
        }
    }

    /**
     * Adds an attribute index ({name, isUnique, isAscending, fieldNames}, over fields of the dataset, its name new;
     * one with neither name nor fieldNames is none) and/or a spatial index of the given type.
     */
    private static boolean addIndex(JSONObject dataset, String attributeIndex, String spatialIndexType, Boolean autoUpdate) {
        JSONObject attribute = isSet(attributeIndex) ? JSON.parseObject(attributeIndex) : null;
        synchronized (dataset) {
            JSONObject index = index(dataset);
            if (attribute != null && (attribute.containsKey("name") || attribute.containsKey("fieldNames"))) {
                String name = attribute.getString("name");
                String fieldNames = attribute.getString("fieldNames");
                if (!isSet(name) || !isSet(fieldNames)) {
                    throw new NodeError(400, "属性索引缺少 name 或 fieldNames");
                }
                List<String> known = new ArrayList<>();
                fields(dataset, List.of()).forEach(field -> known.add(field.getString("name")));
                for (String field : fieldNames.split(",")) {
                    if (!known.contains(field.trim())) {
                        throw new NodeError(400, "数据集 [" + dataset.getString("name") + "] 没有字段 [" + field.trim() + "]");
                    }
                }
                JSONArray attributes = index.getJSONArray("attributeIndex");
                if (attributes.stream().anyMatch(a -> name.equals(((JSONObject) a).getString("name")))) {
                    throw new NodeError(400, "索引 [" + name + "] 已存在");
                }
                JSONObject entry = new JSONObject(true);
                entry.put("name", name);
                entry.put("isUnique", attribute.getBooleanValue("isUnique"));
                entry.put("isAscending", attribute.getBoolean("isAscending") == null || attribute.getBoolean("isAscending"));
                entry.put("fieldNames", fieldNames);
                attributes.add(entry);
            }
            if (isSet(spatialIndexType) && !"null".equals(spatialIndexType)) {
                index.put("spatialIndexType", spatialIndexType);
            }
            if (autoUpdate != null) {
                index.put("autoUpdateSpatialIndex", autoUpdate);
            }
        }
        return true;
    }

    /**
     * Rebuilds the spatial index (there must be one) and sets whether it is updated with the features.
     */
    private static boolean updateIndex(JSONObject dataset, Boolean rebuild, Boolean autoUpdate) {
        synchronized (dataset) {
            JSONObject index = index(dataset);
            if (Boolean.TRUE.equals(rebuild) && !isSet(index.getString("spatialIndexType"))) {
                throw new NodeError(400, "数据集 [" + dataset.getString("name") + "] 没有空间索引");
            }
            if (autoUpdate != null) {
                index.put("autoUpdateSpatialIndex", autoUpdate);
            }
        }
        return true;
    }

    /**
     * Drops attribute indexes (a JSON array of their names, or one index {name}; "null" for none), and the spatial
     * index with dropSpatialIndex.
     */
    private static boolean deleteIndex(JSONObject dataset, String attributeIndex, Boolean dropSpatialIndex) {
        Object json = isSet(attributeIndex) ? JSON.parse(attributeIndex) : null;
        List<Object> items = json instanceof JSONArray ? (JSONArray) json : json == null ? List.of() : List.of(json);
        synchronized (dataset) {
            JSONObject index = index(dataset);
            JSONArray attributes = index.getJSONArray("attributeIndex");
            List<Object> dropped = new ArrayList<>();
            for (Object item : items) {
                String name = item instanceof JSONObject ? ((JSONObject) item).getString("name") : String.valueOf(item);
                dropped.add(attributes.stream().filter(a -> Objects.equals(name, ((JSONObject) a).getString("name"))).findFirst()
                        .orElseThrow(() -> new NodeError(404, "索引 [" + name + "] 不存在")));
            }
            attributes.removeAll(dropped);
            if (Boolean.TRUE.equals(dropSpatialIndex)) {
                index.remove("spatialIndexType");
                index.put("autoUpdateSpatialIndex", false);
            }
        }
        return true;
    }

    /**
     * An aggregation service group.
     */
    private static JSONObject aggrGroup(String name, String alias, String description, String guid) {
        JSONObject group = new JSONObject(true);
        group.put("name", name);
        group.put("aliasName", alias);
        group.put("description", description);
        group.put("serviceType", "AggrService");
        group.put("guid", guid);
        group.put("isAggrServiceGroup", true);
        group.put("wmts_url", CONTEXT + "/rest/services/" + name + "/AggrService/wmts");
        group.put("services", new JSONArray());
        return group;
    }

    private JSONObject aggrGroup(String name) {
        JSONObject group = aggrServices.get(name);
        if (group == null) {
            throw new NodeError(404, "服务组 [" + name + "] 不存在");
        }
        return group;
    }

    /**
     * Adds a service group from the deploy parameters (its name: name, else folder.servicename), answers its guid.
     */
    private String addAggrGroup(JSONObject params, List<String> tags) {
        if (params == null) {
            throw new NodeError(400, "缺少服务组参数");
        }
        String name = params.getString("name");
        if (!isSet(name)) {
            String servicename = params.getString("servicename");
            if (!isSet(servicename)) {
                throw new NodeError(400, "缺少参数 servicename");
            }
            String folder = params.getString("foldername");
            name = !isSet(folder) || ROOT_FOLDER.equals(folder) ? servicename : folder + "." + servicename;
        }
        synchronized (services) {
            if (services.containsKey(name) || aggrServices.containsKey(name)) {
                throw new NodeError(409, "服务 [" + name + "] 已存在");
            }
            String alias = isSet(params.getString("aliasname")) ? params.getString("aliasname") : name;
            JSONObject group = aggrGroup(name, alias, params.getString("description") == null ? "" : params.getString("description"),
                    UUID.randomUUID().toString());
            if (isSet(params.getString("owner"))) {
                group.put("owner", params.getString("owner"));
            }
            group.put("serviceTags", String.join(",", tags));
            aggrServices.put(name, group);
            return group.getString("guid");
        }
    }

    /**
     * Deletes a service group given its guid and name; one with sub-services only with deleteSubServices.
     */
    private boolean deleteAggrGroup(String guid, String name, boolean deleteSubServices) {
        synchronized (services) {
            JSONObject group = aggrGroup(name);
            if (!guid.equals(group.getString("guid"))) {
                throw new NodeError(400, "服务组 [" + name + "] 的 guid 不是 " + guid);
            }
            if (!deleteSubServices && !group.getJSONArray("services").isEmpty()) {
                throw new NodeError(409, "服务组 [" + name + "] 下有子服务");
            }
            aggrServices.remove(name);
            return true;
        }
    }

    /**
     * Adds a sub-service (a service URL, with its alias, description, meters per degree and token) to a group,
     * running; answers the group. A URL already in the group is refused.
     */
    private static JSONObject addSubService(JSONObject group, String url, Map<String, String> query) {
        synchronized (group) {
            JSONArray subServices = group.getJSONArray("services");
            if (subServices.stream().anyMatch(sub -> url.equals(((JSONObject) sub).getString("url")))) {
                throw new NodeError(409, "服务组 [" + group.getString("name") + "] 中已有 " + url);
            }
            JSONObject sub = new JSONObject(true);
            // the guid follows from the group and the URL, so that the nodes give a sub-service the same one
            sub.put("guid", UUID.nameUUIDFromBytes((group.getString("name") + "|" + url).getBytes(StandardCharsets.UTF_8)).toString());
            sub.put("url", url);
            sub.put("token", query.get("serviceToken"));
            sub.put("aliasName", isSet(query.get("aliasName")) ? query.get("aliasName") : url);
            sub.put("description", query.get("description"));
            sub.put("metersperdegree", query.get("metersperdegree"));
            sub.put("status", RUNNING);
            subServices.add(sub);
            return group;
        }
    }

    private JSONObject subService(String groupName, String guid) {
        return aggrGroup(groupName).getJSONArray("services").stream().map(JSONObject.class::cast)
                .filter(sub -> guid.equals(sub.getString("guid"))).findFirst()
                .orElseThrow(() -> new NodeError(404, "服务组 [" + groupName + "] 中没有子服务 " + guid));
    }

    private boolean setSubServiceStatus(String groupName, String guid, String status) {
        subService(groupName, guid).put("status", status);
        return true;
    }

    private JSONObject runningService(String name) {
        JSONObject service = service(name);
        if (!RUNNING.equals(service.getString("status"))) {
            throw new NodeError(409, "服务 [" + name + "] 未启动");
        }
        return service;
    }

    /**
     * Renders the thumbnail of a service (a PNG coloured after its name) and keeps it as kqmd/.../<name>.png.
     */
    private boolean createThumb(JSONObject service) throws IOException {
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(service.getString("name").hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 200, 150);
        graphics.setColor(Color.WHITE);
        graphics.drawRect(10, 10, 179, 129);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String base = KQMD + service.getString("name").replace('.', '/');
        keepThumb(service, base, new Part("thumbfile", service.getString("name") + ".png", "image/png", png.toByteArray()));
        return true;
    }

    /**
     * A tile cutting task of a service: the levels (minLevel..maxLevel of the parameters, else of the service, else
     * 0..3), the tiles they hold (4^level each), and how many are cut; it is running until every level is cut.
     */
    private static JSONObject tileTask(JSONObject service, JSONObject params) {
        int min = params.containsKey("minLevel") ? params.getIntValue("minLevel") : service.getIntValue("minLevel");
        int max = params.containsKey("maxLevel") ? params.getIntValue("maxLevel")
                : service.containsKey("maxLevel") ? service.getIntValue("maxLevel") : 3;
        if (min < 0 || max < min) {
            throw new NodeError(400, "级别 " + min + " - " + max + " 无效");
        }
        long total = 0;
        for (int level = min; level <= max; level++) {
            total += 1L << (2 * level);
        }
        JSONObject task = new JSONObject(true);
        task.put("serviceName", service.getString("name"));
        task.put("status", RUNNING);
        task.put("minLevel", min);
        task.put("maxLevel", max);
        task.put("nextLevel", min);
        task.put("totalTiles", total);
        task.put("finishedTiles", 0L);
        task.put("progress", 0);
        return task;
    }

    /**
     * Cuts the next level of a running task (one level each status call) and answers the task.
     */
    private static JSONObject advanceTileTask(JSONObject task) {
        synchronized (task) {
            if (RUNNING.equals(task.getString("status"))) {
                int level = task.getIntValue("nextLevel");
                task.put("finishedTiles", task.getLongValue("finishedTiles") + (1L << (2 * level)));
                task.put("nextLevel", level + 1);
                task.put("progress", task.getLongValue("finishedTiles") * 100 / task.getLongValue("totalTiles"));
                if (level == task.getIntValue("maxLevel")) {
                    task.put("status", "finished");
                }
            }
            return task;
        }
    }

    private static JSONObject stopTileTask(JSONObject task) {
        synchronized (task) {
            if (RUNNING.equals(task.getString("status"))) {
                task.put("status", STOPPED);
            }
            return task;
        }
    }

    /**
     * The cache of a type of a service, null when none was started.
     */
    private JSONObject cacheTask(String serviceName, int type) {
        return caches.getOrDefault(service(serviceName).getString("name"), Map.of()).get(type);
    }

    /**
     * Clears the caches of a service of the kinds asked for (clearRasterTile, clearMVTTile, clearDynamicTile: the
     * cache types 0, 1, 2) and answers the types cleared.
     */
    private JSONObject clearCache(JSONObject service, Map<String, String> query) {
        List<String> kinds = List.of("clearRasterTile", "clearMVTTile", "clearDynamicTile");
        if (kinds.stream().noneMatch(kind -> Boolean.parseBoolean(query.get(kind)))) {
            throw new NodeError(400, "未指定要清除的瓦片");
        }
        Map<Integer, JSONObject> serviceCaches = caches.getOrDefault(service.getString("name"), new ConcurrentHashMap<>());
        JSONArray cleared = new JSONArray();
        for (int type = 0; type < kinds.size(); type++) {
            if (Boolean.parseBoolean(query.get(kinds.get(type))) && serviceCaches.remove(type) != null) {
                cleared.add(type);
            }
        }
        JSONObject clearing = new JSONObject(true);
        clearing.put("servicename", service.getString("name"));
        clearing.put("cleared", cleared);
        clearing.put("status", "finished");
        return clearing;
    }

    /**
     * The workers of distributed tile cutting: this node, busy while a distributed task of its services runs.
     */
    private List<JSONObject> workers() {
        JSONObject worker = new JSONObject(true);
        worker.put("worker", "127.0.0.1:" + getPort());
        worker.put("status", DISTRIBUTED.values().stream().anyMatch(task -> RUNNING.equals(task.getString("status"))
                && services.containsKey(task.getString("serviceName"))) ? "busy" : "idle");
        return List.of(worker);
    }

    /**
     * Starts distributed tile cutting of a service whose cache store is a database: {servicename, tileType,
     * threadnum, minLevel, maxLevel}.
     */
    private JSONObject startDistributeCache(JSONObject params) {
        JSONObject service = service(params.getString("servicename"));
        if (!service.getBooleanValue("hasDistributedCache")) {
            throw new NodeError(400, "服务 [" + service.getString("name") + "] 不支持分布式切图");
        }
        JSONObject task = tileTask(service, params);
        task.put("tileType", params.getInteger("tileType"));
        task.put("threadnum", params.getInteger("threadnum"));
        DISTRIBUTED.put(service.getString("name") + "#" + params.getInteger("tileType"), task);
        return task;
    }

    private static JSONObject distributedTask(String serviceName, String tileType) {
        JSONObject task = DISTRIBUTED.get(serviceName + "#" + (isSet(tileType) ? tileType : null));
        if (task == null) {
            throw new NodeError(404, "服务 [" + serviceName + "] 没有分布式切图任务");
        }
        return task;
    }

    /**
     * Adds data sources to a data service: a JSON array of connections (connecttype, server, database, ..., filepath,
     * folderpath) each with its publishdatasetlist; each dataset becomes a source of the service's layers.
     */
    private static boolean addDatasources(JSONObject service, JSONArray datasources) {
        if (datasources == null || datasources.isEmpty()) {
            throw new NodeError(400, "缺少数据源");
        }
        JSONArray sources = new JSONArray();
        for (int i = 0; i < datasources.size(); i++) {
            JSONObject conn = datasources.getJSONObject(i);
            JSONArray datasets = (JSONArray) conn.remove("publishdatasetlist");
            if (!isSet(conn.getString("connecttype"))) {
                throw new NodeError(400, "数据源缺少 connecttype");
            }
            for (int j = 0; j < (datasets == null ? 1 : datasets.size()); j++) {
                JSONObject connection = new JSONObject(true);
                connection.putAll(conn);
                if (datasets != null) {
                    connection.put("dataset_name", datasets.getJSONObject(j).getString("datasetname"));
                }
                JSONObject source = new JSONObject(true);
                source.put("ConnectionInfo", connection);
                sources.add(source);
            }
        }
        JSONObject layer = new JSONObject(true);
        layer.put("datasources", sources);
        synchronized (service) {
            JSONArray layers = service.getJSONArray("layers");
            if (layers == null) {
                service.put("layers", layers = new JSONArray());
            }
            layers.add(layer);
        }
        return true;
    }

    /**
     * The layer sources of a named data source of a service (see datasources()); those the action answers true for
     * are removed. A data source the service does not have is an error.
     */
    private static List<JSONObject> datasourceSources(JSONObject service, String datasourceName, Predicate<JSONObject> remove) {
        JSONObject connInfo = datasource(service, datasourceName).getJSONObject("connInfo");
        List<JSONObject> found = new ArrayList<>();
        synchronized (service) {
            for (Object layer : service.getJSONArray("layers")) {
                JSONArray sources = ((JSONObject) layer).getJSONArray("datasources");
                for (int i = sources == null ? -1 : sources.size() - 1; i >= 0; i--) {
                    if (connInfo(sources.getJSONObject(i).getJSONObject("ConnectionInfo")).equals(connInfo)) {
                        found.add(sources.getJSONObject(i));
                        if (remove.test(sources.getJSONObject(i))) {
                            sources.remove(i);
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * The scale settings of a scale file (JSON {scalemode, scales: [{scale, static}]}).
     */
    private static JSONObject scaleModel(Part file) {
        if (!isFile(file)) {
            throw new NodeError(400, "缺少比例尺文件 dataFile");
        }
        JSONObject model;
        try {
            model = JSON.parseObject(new String(file.content, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new NodeError(400, "比例尺文件不是 JSON: " + e.getMessage());
        }
        return scales(model);
    }

    /**
     * The scales of a scale model from the largest denominator down, numbered from 0.
     */
    private static JSONObject scales(JSONObject model) {
        JSONArray scales = model == null ? null : model.getJSONArray("scales");
        if (scales == null || scales.isEmpty()) {
            throw new NodeError(400, "比例尺文件中没有比例尺");
        }
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < scales.size(); i++) {
            JSONObject scale = scales.getJSONObject(i);
            if (scale.getDoubleValue("scale") <= 0) {
                throw new NodeError(400, "比例尺 " + scale.get("scale") + " 无效");
            }
            sorted.add(scale);
        }
        sorted.sort(Comparator.comparingDouble((JSONObject scale) -> scale.getDoubleValue("scale")).reversed());
        JSONArray numbered = new JSONArray();
        for (JSONObject scale : sorted) {
            JSONObject entry = new JSONObject(true);
            entry.put("id", numbered.size());
            entry.put("static", scale.getBooleanValue("static"));
            entry.put("scale", scale.getDoubleValue("scale"));
            numbered.add(entry);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("scalemode", model.getIntValue("scalemode"));
        answer.put("scales", numbered);
        return answer;
    }

    /**
     * A path of the node's disk ("/data/x", or blank for its root); one outside it is refused.
     */
    private Path onDisk(String filePath) {
        Path path = disk.resolve(filePath == null ? "" : filePath.replaceFirst("^[/\\\\]+", "")).normalize();
        if (!path.startsWith(disk)) {
            throw new NodeError(400, "路径 [" + filePath + "] 不在节点磁盘上");
        }
        return path;
    }

    private String diskPath(Path path) {
        return "/" + disk.relativize(path).toString().replace('\\', '/');
    }

    /**
     * A directory of the disk with the directories and files right under it (only directories with filterFile; only
     * files of the suffixes listed in includeSuffix, when given).
     */
    private JSONObject diskDirectory(Path dir, String includeSuffix, boolean filterFile) throws IOException {
        if (!Files.isDirectory(dir)) {
            throw new NodeError(404, "目录 [" + diskPath(dir) + "] 不存在");
        }
        JSONArray children = new JSONArray();
        try (Stream<Path> entries = Files.list(dir)) {
            entries.sorted().forEach(entry -> {
                boolean directory = Files.isDirectory(entry);
                String name = entry.getFileName().toString();
                if (listed(name, directory, filterFile, includeSuffix)) {
                    children.add(diskEntry(entry, directory));
                }
            });
        }
        JSONObject answer = diskEntry(dir, true);
        answer.put("children", children);
        return answer;
    }

    private JSONObject diskEntry(Path path, boolean directory) {
        return directoryEntry(path.equals(disk) ? "/" : path.getFileName().toString(), diskPath(path), directory);
    }

    /**
     * Writes a part of a file uploaded in chunks (chunk of chunks, each chunkSize bytes, name, into the directory
     * filePath) at its place; the file is complete once every chunk has come.
     */
    private Map<String, Object> uploadToDisk(Map<String, Part> parts) throws IOException {
        Path dir = onDisk(text(parts, "filePath"));
        Part file = parts.get("file");
        if (!Files.isDirectory(dir) || file == null) {
            throw new NodeError(400, "目录 [" + text(parts, "filePath") + "] 不存在或缺少文件 file");
        }
        Path target = onDisk(diskPath(dir) + "/" + (isSet(text(parts, "name")) ? text(parts, "name") : file.filename));
        int chunks = isSet(text(parts, "chunks")) ? Integer.parseInt(text(parts, "chunks")) : 1;
        int chunk = isSet(text(parts, "chunk")) ? Integer.parseInt(text(parts, "chunk")) : 0;
        long chunkSize = isSet(text(parts, "chunkSize")) ? Long.parseLong(text(parts, "chunkSize")) : file.content.length;
        Set<Integer> received = uploadedChunks.computeIfAbsent(target, t -> ConcurrentHashMap.newKeySet());
        synchronized (received) {
            try (RandomAccessFile out = new RandomAccessFile(target.toFile(), "rw")) {
                out.seek(chunk * chunkSize);
                out.write(file.content);
            }
            received.add(chunk);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("chunk", chunk);
        answer.put("complete", received.size() == chunks);
        if (received.size() == chunks) {
            uploadedChunks.remove(target);
            answer.put("filePath", diskPath(target));
            answer.put("size", Files.size(target));
        }
        return answer;
    }

    /**
     * Runs a model of the service-publish toolbox (model: one process, or {processes: [...]}, each {toolboxid, toolid,
     * params: {_ServerName, _ServerAlias, _ServiceType, _Description: {value}}}): creates a service, starts, stops or sets
     * its alias and description. Answers the result of each process.
     */
    private JSONObject runModel(JSONObject body) {
        JSONObject model = body == null ? null : body.getJSONObject("model");
        if (model == null) {
            throw new NodeError(400, "缺少参数 model");
        }
        JSONArray processes = model.get("processes") instanceof JSONArray ? model.getJSONArray("processes") : new JSONArray(List.of(model));
        JSONArray results = new JSONArray();
        for (int i = 0; i < processes.size(); i++) {
            JSONObject process = processes.getJSONObject(i);
            JSONObject params = process.getJSONObject("params") == null ? new JSONObject() : process.getJSONObject("params");
            if (!"SystemToolboxs:Service publish".equals(process.getString("toolboxid"))) {
                throw new NodeError(400, "工具箱 [" + process.getString("toolboxid") + "] 不存在");
            }
            String name = paramValue(params, "_ServerName");
            String tool = String.valueOf(process.getString("toolid")).replace("KQGPToolService:KQGPToolService", "");
            JSONObject service;
            switch (tool) {
                case "CreateService":
                    String type = paramValue(params, "_ServiceType");
                    service = newService(null, name, isSet(type) ? type : "MapService", paramValue(params, "_ServerAlias"),
                            paramValue(params, "_Description"), null);
                    break;
                case "StartService":
                case "StopService":
                    setStatus(name, "StartService".equals(tool) ? RUNNING : STOPPED);
                    service = service(name);
                    break;
                case "SetService":
                    service = service(name);
                    if (isSet(paramValue(params, "_ServerAlias"))) {
                        service.put("aliasName", paramValue(params, "_ServerAlias"));
                    }
                    if (paramValue(params, "_Description") != null) {
                        service.put("description", paramValue(params, "_Description"));
                    }
                    break;
                default:
                    throw new NodeError(400, "工具 [" + process.getString("toolid") + "] 不存在");
            }
            JSONObject result = new JSONObject(true);
            result.put("toolid", process.getString("toolid"));
            result.put("serviceName", service.getString("name"));
            result.put("status", service.getString("status"));
            results.add(result);
        }
        return new JSONObject(Map.of("result", results));
    }

    private static String paramValue(JSONObject params, String name) {
        JSONObject param = params.getJSONObject(name);
        return param == null ? null : param.getString("value");
    }

    /**
     * A geometry operation (operator: buffer, area, length, centroid, intersection, union, difference, intersects,
     * contains, distance) on geometry (and geometry2), given as WKT; distance for a buffer. Answers its result.
     */
    private static JSONObject geometryOperator(JSONObject param) {
        if (param == null || !isSet(param.getString("operator"))) {
            throw new NodeError(400, "缺少参数 operator");
        }
        Geometry geometry = geometry(param.getString("geometry"));
        String operator = param.getString("operator");
        Object result;
        switch (operator) {
            case "buffer":
                result = geometry.buffer(param.getDoubleValue("distance")).toText();
                break;
            case "area":
                result = geometry.getArea();
                break;
            case "length":
                result = geometry.getLength();
                break;
            case "centroid":
                result = geometry.getCentroid().toText();
                break;
            case "intersection":
                result = geometry.intersection(geometry(param.getString("geometry2"))).toText();
                break;
            case "union":
                result = geometry.union(geometry(param.getString("geometry2"))).toText();
                break;
            case "difference":
                result = geometry.difference(geometry(param.getString("geometry2"))).toText();
                break;
            case "intersects":
                result = geometry.intersects(geometry(param.getString("geometry2")));
                break;
            case "contains":
                result = geometry.contains(geometry(param.getString("geometry2")));
                break;
            case "distance":
                result = geometry.distance(geometry(param.getString("geometry2")));
                break;
            default:
                throw new NodeError(400, "不支持的几何运算 [" + operator + "]");
        }
        JSONObject answer = new JSONObject(true);
        answer.put("operator", operator);
        answer.put("result", result);
        return answer;
    }

    private static Geometry geometry(String wkt) {
        try {
            return new WKTReader().read(wkt);
        } catch (ParseException | RuntimeException e) {
            throw new NodeError(400, "几何对象 [" + wkt + "] 无效: " + e.getMessage());
        }
    }

    /**
     * Writes the features sent (a GeoJSON FeatureCollection) with their spatial reference (geoSRS, as the .prj) into a
     * zip for download (export/<id>.zip behind the service's proxy); answers its file name and the feature count. The
     * features are kept as GeoJSON, not encoded as a shapefile.
     */
    private static Map<String, Object> exportFeatures(String data, String geoSRS) throws IOException {
        JSONObject collection;
        try {
            collection = JSON.parseObject(data);
        } catch (RuntimeException e) {
            throw new NodeError(400, "data 不是 GeoJSON: " + e.getMessage());
        }
        JSONArray features = collection == null ? null : collection.getJSONArray("features");
        if (features == null || features.isEmpty()) {
            throw new NodeError(400, "data 中没有要素");
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("features.geojson"));
            out.write(JSON.toJSONBytes(collection));
            out.putNextEntry(new ZipEntry("features.prj"));
            out.write((geoSRS == null ? "" : geoSRS).getBytes(StandardCharsets.UTF_8));
        }
        String filename = "export/" + UUID.randomUUID() + ".zip";
        SHARED_FILES.put(filename, zip.toByteArray());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("filename", filename);
        answer.put("count", features.size());
        return answer;
    }

    /**
     * A file part that was sent with content.
     */
    private static boolean isFile(Part part) {
        return part != null && part.content.length > 0;
    }

    private static String text(Map<String, Part> parts, String name) {
        Part part = parts.get(name);
        return part == null ? null : part.text();
    }

    /**
     * Every value of a URL or form parameter sent several times (name=a&name=b, or name=a,b).
     */
    private static List<String> queryValues(HttpExchange exchange, String name) throws IOException {
        List<String> values = new ArrayList<>();
        String raw = exchange.getRequestURI().getRawQuery();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            raw = raw == null ? body(exchange) : raw + "&" + body(exchange);
        }
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8))) {
                for (String value : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).split(",")) {
                    if (!value.isEmpty()) {
                        values.add(value);
                    }
                }
            }
        }
        return values;
    }

    /**
     * The OGC capabilities document of a map service (its layers) for a service kind (WMS, WMTS, ...).
     */
    static class Capabilities {
        final String xml;

        Capabilities(String xml) {
            this.xml = xml;
        }
    }

    private static Capabilities capabilities(JSONObject map, String kind) {
        if (!isSet(kind)) {
            throw new NodeError(400, "缺少参数 SERVICE");
        }
        // Unlike the OGC standards, where a WMS 1.3.0 answer has a WMS_Capabilities root element
        // and a WMTS answer has a Capabilities root in the WMTS namespace, this stub writes the
        // same namespace-free Capabilities element for any SERVICE value, holding only the service
        // name, its alias as title and the layer names.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Capabilities service=\"")
                .append(escape(kind)).append("\">\n  <Service><Name>").append(escape(map.getString("name"))).append("</Name><Title>")
                .append(escape(map.getString("aliasName"))).append("</Title></Service>\n  <Capability>\n");
        for (Object layer : map.getJSONArray("layers")) {
            xml.append("    <Layer><Name>").append(escape(((JSONObject) layer).getString("name"))).append("</Name></Layer>\n");
        }
        return new Capabilities(xml.append("  </Capability>\n</Capabilities>\n").toString());
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A file answer: its name and bytes.
     */
    static class FileAnswer {
        final String name;
        final byte[] content;

        FileAnswer(String name, byte[] content) {
            this.name = name;
            this.content = content;
        }
    }

    private JSONObject folder(String name) {
        JSONObject folder = folders.get(name);
        if (folder == null) {
            throw new NodeError(404, "文件夹 [" + name + "] 不存在");
        }
        return folder;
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
                        || (onlyStarted && !RUNNING.equals(service.getString("status")))) {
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
