/*
 * Imitates one Consul agent over HTTP. Registered services and their checks are kept in memory,
 * and a thread pool runs the HTTP checks. A once-a-second reaper expires TTL checks and removes
 * long-critical services. Every change raises one shared index under the object's lock.
 */
package cn.com.tallera.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for a Consul agent (one node, one datacenter, no ACL; tokens are accepted and ignored): the part of the HTTP
 * API that the service's Consul client and Spring Cloud Consul call. Services registered at the agent are kept in
 * memory with their checks; HTTP checks are really run (a GET of the check URL at its interval, 2xx = passing,
 * 429 = warning, anything else or no answer = critical, TLSSkipVerify honoured), TTL checks turn critical when not
 * updated in time, and a service whose check stays critical longer than its DeregisterCriticalServiceAfter (> 0) is
 * deregistered. Every answer carries X-Consul-Index, the number of changes so far; blocking queries (index/wait)
 * answer at once.
 * Paths: PUT /v1/agent/service/register, PUT /v1/agent/service/deregister/{id}, GET /v1/agent/services,
 * GET /v1/agent/checks, PUT /v1/agent/check/{pass|warn|fail}/{checkId}, GET /v1/catalog/services,
 * GET /v1/health/service/{name} (passing, tag), GET /v1/status/leader.
 */
public class ConsulStub extends StubServer {

    private static final String DATACENTER = "dc1";
    private static final String PASSING = "passing";
    private static final String WARNING = "warning";
    private static final String CRITICAL = "critical";
    private static final long DEFAULT_TIMEOUT_MS = 10_000;
    private static final long MIN_INTERVAL_MS = 1_000;
    private static final int MAX_OUTPUT = 4096;
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+(?:\\.\\d*)?|\\.\\d+)(ns|us|µs|ms|s|m|h)");

    private final String nodeName;
    private final String nodeId = UUID.randomUUID().toString();
    private final String address = "127.0.0.1";
    /** service id -> service, in the form of GET /v1/agent/services */
    private final Map<String, JSONObject> services = new LinkedHashMap<>();
    /** check id -> check */
    private final Map<String, CheckState> checks = new LinkedHashMap<>();
    private final ScheduledExecutorService runner = Executors.newScheduledThreadPool(4, task -> {
        Thread thread = new Thread(task, "consul-stub-check");
        thread.setDaemon(true);
        return thread;
    });
    private long index = 1;

    public ConsulStub(int port) throws IOException {
        super(port);
        this.nodeName = "consul-stub-" + port;
        // The reaper runs every second and honours any DeregisterCriticalServiceAfter above zero.
        // Consul sets a minimum of one minute for that timeout and reaps only every 30 seconds, so
        // services are removed much sooner here.
        runner.scheduleWithFixedDelay(this::reap, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        runner.shutdownNow();
        super.stop();
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String method = exchange.getRequestMethod();
        if (path.equals("/v1/agent/service/register")) {
            if (requireMethod(exchange, method, "PUT")) {
                register(exchange, JSON.parseObject(body(exchange)));
            }
        } else if (path.startsWith("/v1/agent/service/deregister/")) {
            if (requireMethod(exchange, method, "PUT")) {
                deregister(exchange, path.substring("/v1/agent/service/deregister/".length()));
            }
        } else if (path.equals("/v1/agent/services")) {
            if (requireMethod(exchange, method, "GET")) {
                replyConsul(exchange, agentServices());
            }
        } else if (path.equals("/v1/agent/checks")) {
            if (requireMethod(exchange, method, "GET")) {
                replyConsul(exchange, agentChecks());
            }
        } else if (path.matches("/v1/agent/check/(pass|warn|fail)/.+")) {
            if (requireMethod(exchange, method, "PUT")) {
                String[] parts = path.split("/", 6);
                String status = "pass".equals(parts[4]) ? PASSING : "warn".equals(parts[4]) ? WARNING : CRITICAL;
                updateCheck(exchange, parts[5], status, query.get("note"));
            }
        } else if (path.equals("/v1/catalog/services")) {
            if (requireMethod(exchange, method, "GET")) {
                replyConsul(exchange, catalogServices());
            }
        } else if (path.startsWith("/v1/health/service/")) {
            if (requireMethod(exchange, method, "GET")) {
                String passing = query.get("passing");
                boolean onlyPassing = passing != null && !"false".equalsIgnoreCase(passing);
                replyConsul(exchange, healthService(path.substring("/v1/health/service/".length()), onlyPassing,
                        tags(exchange)));
            }
        } else if (path.equals("/v1/status/leader")) {
            if (requireMethod(exchange, method, "GET")) {
                // Answers the stub's own HTTP address and port; Consul answers the leader's Raft
                // server address, which by default uses port 8300, not the HTTP port.
                replyConsul(exchange, address + ":" + getPort());
            }
        } else {
            answer(exchange, 404, "");
        }
    }

    // ---------------------------------------------------------------- agent

    private void register(HttpExchange exchange, JSONObject definition) throws IOException {
        String name = definition == null ? null : definition.getString("Name");
        if (name == null || name.isEmpty()) {
            answer(exchange, 400, "Missing service name");
            return;
        }
        String id = definition.getString("ID");
        if (id == null || id.isEmpty()) {
            id = name;
        }
        List<JSONObject> checkDefinitions = new ArrayList<>();
        if (definition.getJSONObject("Check") != null) {
            checkDefinitions.add(definition.getJSONObject("Check"));
        }
        JSONArray more = definition.getJSONArray("Checks");
        if (more != null) {
            for (int i = 0; i < more.size(); i++) {
                checkDefinitions.add(more.getJSONObject(i));
            }
        }
        List<CheckState> newChecks = new ArrayList<>();
        for (int i = 0; i < checkDefinitions.size(); i++) {
            String checkId = checkDefinitions.size() == 1 ? "service:" + id : "service:" + id + ":" + (i + 1);
            try {
                newChecks.add(new CheckState(checkId, id, name, checkDefinitions.get(i)));
            } catch (IllegalArgumentException e) {
                answer(exchange, 400, e.getMessage());
                return;
            }
        }
        synchronized (this) {
            removeChecksOf(id);
            JSONObject old = services.get(id);
            JSONObject service = new JSONObject(true);
            service.put("ID", id);
            service.put("Service", name);
            service.put("Tags", listOrEmpty(definition.getJSONArray("Tags")));
            service.put("Meta", definition.getJSONObject("Meta") == null ? new JSONObject() : definition.getJSONObject("Meta"));
            service.put("Port", definition.getIntValue("Port"));
            service.put("Address", definition.getString("Address") == null ? "" : definition.getString("Address"));
            service.put("EnableTagOverride", definition.getBooleanValue("EnableTagOverride"));
            index++;
            service.put("CreateIndex", old == null ? index : old.getLongValue("CreateIndex"));
            service.put("ModifyIndex", index);
            services.put(id, service);
            for (CheckState check : newChecks) {
                check.createIndex = index;
                check.modifyIndex = index;
                checks.put(check.id, check);
                check.schedule();
            }
        }
        answer(exchange, 200, "");
    }

    private void deregister(HttpExchange exchange, String id) throws IOException {
        boolean found;
        synchronized (this) {
            found = removeService(id);
        }
        if (found) {
            answer(exchange, 200, "");
        } else {
            answer(exchange, 404, "Unknown service ID \"" + id + "\". Ensure that the service ID is passed, not the service name.");
        }
    }

    private synchronized boolean removeService(String id) {
        if (services.remove(id) == null) {
            return false;
        }
        removeChecksOf(id);
        index++;
        return true;
    }

    private void removeChecksOf(String serviceId) {
        checks.values().removeIf(check -> {
            if (serviceId.equals(check.serviceId)) {
                check.cancel();
                return true;
            }
            return false;
        });
    }

    private synchronized JSONObject agentServices() {
        JSONObject answer = new JSONObject(true);
        for (JSONObject service : services.values()) {
            JSONObject copy = new JSONObject(true);
            copy.putAll(service);
            copy.remove("CreateIndex");
            copy.remove("ModifyIndex");
            answer.put(service.getString("ID"), copy);
        }
        return answer;
    }

    private synchronized JSONObject agentChecks() {
        JSONObject answer = new JSONObject(true);
        for (CheckState check : checks.values()) {
            answer.put(check.id, check.toJson(false));
        }
        return answer;
    }

    private void updateCheck(HttpExchange exchange, String checkId, String status, String note) throws IOException {
        synchronized (this) {
            CheckState check = checks.get(checkId);
            if (check == null) {
                answer(exchange, 404, "Unknown check ID \"" + checkId + "\"");
                return;
            }
            // Any known check can be set through pass, warn or fail here, HTTP checks included;
            // Consul accepts these calls only for TTL checks and refuses others as having no
            // associated TTL.
            if (check.ttlMs > 0) {
                check.ttlExpires = System.currentTimeMillis() + check.ttlMs;
            }
            check.update(status, note == null ? "" : note);
        }
        answer(exchange, 200, "");
    }

    // ---------------------------------------------------------------- catalog, health, status

    private synchronized Map<String, List<String>> catalogServices() {
        // Only registered services are listed; Consul's catalog also lists its own consul service.
        Map<String, TreeSet<String>> tagsByName = new TreeMap<>();
        for (JSONObject service : services.values()) {
            TreeSet<String> tags = tagsByName.computeIfAbsent(service.getString("Service"), name -> new TreeSet<>());
            tags.addAll(service.getJSONArray("Tags").toJavaList(String.class));
        }
        Map<String, List<String>> answer = new TreeMap<>();
        tagsByName.forEach((name, tags) -> answer.put(name, new ArrayList<>(tags)));
        return answer;
    }

    private synchronized List<JSONObject> healthService(String name, boolean onlyPassing, List<String> tags) {
        List<JSONObject> answer = new ArrayList<>();
        for (JSONObject service : services.values()) {
            if (!name.equals(service.getString("Service"))
                    || !service.getJSONArray("Tags").toJavaList(String.class).containsAll(tags)) {
                continue;
            }
            List<JSONObject> serviceChecks = new ArrayList<>();
            boolean allPassing = true;
            // Only the service's own checks are returned and counted for the passing filter;
            // Consul also includes the node's checks, such as serfHealth, in each entry.
            for (CheckState check : checks.values()) {
                if (check.serviceId.equals(service.getString("ID"))) {
                    serviceChecks.add(check.toJson(true));
                    allPassing &= PASSING.equals(check.status);
                }
            }
            if (onlyPassing && !allPassing) {
                continue;
            }
            JSONObject entry = new JSONObject(true);
            entry.put("Node", node());
            entry.put("Service", service);
            entry.put("Checks", serviceChecks);
            answer.add(entry);
        }
        return answer;
    }

    private JSONObject node() {
        JSONObject node = new JSONObject(true);
        node.put("ID", nodeId);
        node.put("Node", nodeName);
        node.put("Address", address);
        node.put("Datacenter", DATACENTER);
        JSONObject tagged = new JSONObject(true);
        tagged.put("lan", address);
        tagged.put("wan", address);
        node.put("TaggedAddresses", tagged);
        node.put("Meta", new JSONObject());
        return node;
    }

    // ---------------------------------------------------------------- checks

    /**
     * Once a second: TTL checks not updated in time turn critical, and services critical for longer than their
     * DeregisterCriticalServiceAfter are deregistered.
     */
    private void reap() {
        long now = System.currentTimeMillis();
        List<String> expired = new ArrayList<>();
        synchronized (this) {
            for (CheckState check : checks.values()) {
                if (check.ttlMs > 0 && now > check.ttlExpires && !CRITICAL.equals(check.status)) {
                    check.update(CRITICAL, "TTL expired");
                }
                if (check.deregisterAfterMs > 0 && check.criticalSince > 0
                        && now - check.criticalSince >= check.deregisterAfterMs) {
                    expired.add(check.serviceId);
                }
            }
            expired.forEach(this::removeService);
        }
    }

    private final class CheckState {

        final String id;
        final String name;
        final String serviceId;
        final String serviceName;
        final String http;
        final String method;
        final JSONObject header;
        final boolean tlsSkipVerify;
        final long intervalMs;
        final long timeoutMs;
        final long ttlMs;
        final long deregisterAfterMs;
        String status;
        String output = "";
        String notes;
        long criticalSince;
        long ttlExpires;
        long createIndex;
        long modifyIndex;
        ScheduledFuture<?> future;

        CheckState(String id, String serviceId, String serviceName, JSONObject definition) {
            this.id = definition.getString("CheckID") != null ? definition.getString("CheckID") : id;
            this.name = definition.getString("Name") != null ? definition.getString("Name")
                    : "Service '" + serviceName + "' check";
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.notes = definition.getString("Notes") == null ? "" : definition.getString("Notes");
            this.http = definition.getString("HTTP");
            this.method = definition.getString("Method") == null ? "GET" : definition.getString("Method");
            this.header = definition.getJSONObject("Header");
            this.tlsSkipVerify = definition.getBooleanValue("TLSSkipVerify");
            this.ttlMs = duration(definition.getString("TTL"));
            this.timeoutMs = definition.getString("Timeout") == null ? DEFAULT_TIMEOUT_MS
                    : duration(definition.getString("Timeout"));
            this.deregisterAfterMs = duration(definition.getString("DeregisterCriticalServiceAfter"));
            long interval = duration(definition.getString("Interval"));
            if (http != null && !http.isEmpty()) {
                if (interval <= 0) {
                    throw new IllegalArgumentException("Interval must be > 0 for Script, HTTP, or TCP checks");
                }
                this.intervalMs = Math.max(interval, MIN_INTERVAL_MS);
            } else if (ttlMs > 0) {
                this.intervalMs = 0;
            } else {
                // Script, TCP, gRPC, Docker and other check kinds are refused with 400 here, while
                // Consul accepts them.
                throw new IllegalArgumentException("Check types that are not HTTP or TTL are not supported here");
            }
            String initial = definition.getString("Status");
            this.status = initial == null || initial.isEmpty() ? CRITICAL : initial;
            if (!PASSING.equals(status) && !WARNING.equals(status) && !CRITICAL.equals(status)) {
                throw new IllegalArgumentException("Invalid check status: \"" + status + "\"");
            }
            this.criticalSince = CRITICAL.equals(status) ? System.currentTimeMillis() : 0;
            this.ttlExpires = System.currentTimeMillis() + ttlMs;
        }

        void schedule() {
            if (intervalMs > 0) {
                future = runner.scheduleWithFixedDelay(this::run, 0, intervalMs, TimeUnit.MILLISECONDS);
            }
        }

        void cancel() {
            if (future != null) {
                future.cancel(false);
            }
        }

        /**
         * Called with the stand-in locked.
         */
        void update(String newStatus, String newOutput) {
            if (!newStatus.equals(status) || !newOutput.equals(output)) {
                index++;
                modifyIndex = index;
            }
            if (CRITICAL.equals(newStatus)) {
                if (criticalSince == 0) {
                    criticalSince = System.currentTimeMillis();
                }
            } else {
                criticalSince = 0;
            }
            status = newStatus;
            output = newOutput;
        }

        private void run() {
            String newStatus;
            String newOutput;
            try {
                HttpURLConnection connection = (HttpURLConnection) URI.create(http).toURL().openConnection();
                if (tlsSkipVerify && connection instanceof HttpsURLConnection) {
                    HttpsURLConnection https = (HttpsURLConnection) connection;
                    https.setSSLSocketFactory(trustAll().getSocketFactory());
                    https.setHostnameVerifier((host, session) -> true);
                }
                connection.setRequestMethod(method);
                connection.setConnectTimeout((int) timeoutMs);
                connection.setReadTimeout((int) timeoutMs);
                connection.setRequestProperty("User-Agent", "Consul Health Check");
                if (header != null) {
                    for (String key : header.keySet()) {
                        for (Object value : header.getJSONArray(key)) {
                            connection.addRequestProperty(key, String.valueOf(value));
                        }
                    }
                }
                int code = connection.getResponseCode();
                String message = connection.getResponseMessage() == null ? "" : connection.getResponseMessage();
                String text;
                try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    text = in == null ? "" : new String(in.readNBytes(MAX_OUTPUT), StandardCharsets.UTF_8);
                }
                connection.disconnect();
                newStatus = code >= 200 && code < 300 ? PASSING : code == 429 ? WARNING : CRITICAL;
                newOutput = "HTTP " + method + " " + http + ": " + code + " " + message + " Output: " + text;
            } catch (Exception e) {
                newStatus = CRITICAL;
                newOutput = "Get \"" + http + "\": " + e;
            }
            synchronized (ConsulStub.this) {
                if (checks.get(id) == this) {
                    update(newStatus, newOutput);
                }
            }
        }

        JSONObject toJson(boolean withIndexes) {
            JSONObject check = new JSONObject(true);
            check.put("Node", nodeName);
            check.put("CheckID", id);
            check.put("Name", name);
            check.put("Status", status);
            check.put("Notes", notes);
            check.put("Output", output);
            check.put("ServiceID", serviceId);
            check.put("ServiceName", serviceName);
            JSONObject service = services.get(serviceId);
            check.put("ServiceTags", service == null ? new JSONArray() : service.getJSONArray("Tags"));
            check.put("Type", http != null ? "http" : "ttl");
            if (withIndexes) {
                check.put("CreateIndex", createIndex);
                check.put("ModifyIndex", modifyIndex);
            }
            return check;
        }
    }

    // ---------------------------------------------------------------- helpers

    private boolean requireMethod(HttpExchange exchange, String method, String expected) throws IOException {
        if (expected.equals(method)) {
            return true;
        }
        exchange.getResponseHeaders().set("Allow", expected);
        answer(exchange, 405, "method " + method + " not allowed");
        return false;
    }

    private void answer(HttpExchange exchange, int status, String text) throws IOException {
        setConsulHeaders(exchange);
        reply(exchange, status, text);
    }

    private void replyConsul(HttpExchange exchange, Object answer) throws IOException {
        setConsulHeaders(exchange);
        replyJson(exchange, answer);
    }

    private void setConsulHeaders(HttpExchange exchange) {
        long current;
        synchronized (this) {
            current = index;
        }
        exchange.getResponseHeaders().set("X-Consul-Index", String.valueOf(current));
        exchange.getResponseHeaders().set("X-Consul-Knownleader", "true");
        exchange.getResponseHeaders().set("X-Consul-Lastcontact", "0");
    }

    /**
     * The tag parameters of the request; there may be several.
     */
    private static List<String> tags(HttpExchange exchange) {
        List<String> tags = new ArrayList<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return tags;
        }
        for (String pair : raw.split("&")) {
            if (pair.startsWith("tag=")) {
                tags.add(URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8));
            }
        }
        return tags;
    }

    private static JSONArray listOrEmpty(JSONArray list) {
        return list == null ? new JSONArray() : list;
    }

    /**
     * A Go duration ("10s", "1m30s", "500ms", "0") in milliseconds; null or empty is 0.
     */
    static long duration(String text) {
        if (text == null || text.isEmpty() || "0".equals(text)) {
            return 0;
        }
        Matcher matcher = DURATION_PART.matcher(text);
        double millis = 0;
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            double value = Double.parseDouble(matcher.group(1));
            switch (matcher.group(2)) {
                case "h": millis += value * 3_600_000; break;
                case "m": millis += value * 60_000; break;
                case "s": millis += value * 1_000; break;
                case "ms": millis += value; break;
                case "us": case "µs": millis += value / 1_000; break;
                default: millis += value / 1_000_000; break;
            }
            end = matcher.end();
        }
        if (end != text.length()) {
            throw new IllegalArgumentException("time: invalid duration \"" + text + "\"");
        }
        return (long) millis;
    }

    private static SSLContext trustAll() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        return context;
    }

}
