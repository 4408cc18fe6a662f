/*
 * Keeps pushed log lines in one shared copy-on-write list and answers queries from a sorted
 * snapshot of it. handle routes each path and turns BadRequest, number and JSON errors into a
 * plain 400. push adds a body's lines only after the whole body has parsed. queryRange parses the
 * query with Parser and keeps the lines that labels passes. It then either lists those lines
 * newest first, or counts them per label set at each step.
 */
package cn.com.tallera.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Stand-in for Loki, the log store: lines pushed as JSON (POST /loki/api/v1/push) are kept in memory with their stream
 * labels and times; GET /loki/api/v1/labels lists the label names held; GET /loki/api/v1/query_range evaluates the
 * LogQL the log pages build: a stream selector ({l="v"}, =, !=, =~, !~), | json, line filters (|= != |~ !~), label
 * filters (| l="v", =, !=, =~, !~), and the metric forms count_over_time(<log query> [range]) and
 * sum [by (l,...)] (count_over_time(...)) [by (l,...)] over step buckets. A query it cannot parse gets 400.
 */
public class LokiStub extends StubServer {

    private static final long SECOND = 1_000_000_000L;
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+(?:\\.\\d+)?)(ns|us|µs|ms|s|m|h|d|w|y)");
    private static final Map<String, Long> UNITS = Map.of("ns", 1L, "us", 1_000L, "µs", 1_000L, "ms", 1_000_000L, "s", SECOND,
            "m", 60 * SECOND, "h", 3600 * SECOND, "d", 86400 * SECOND, "w", 604800 * SECOND, "y", 31536000 * SECOND);
    private static final Pattern LABEL_NAME = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    /**
     * One line held: its time in nanoseconds, its text and its stream labels.
     */
    private record Entry(long time, String line, Map<String, String> stream) {
    }

    /**
     * A matcher of the selector, a line filter ("line") or a label filter ("label"), or the json parser ("json").
     * The operators are = != =~ !~ (labels) and |= != |~ !~ (lines); label regexes match the whole value.
     */
    private record Stage(String kind, String name, String op, String value, Pattern regex) {
        boolean test(String text) {
            boolean line = "line".equals(kind);
            boolean hit = regex == null ? (line ? text.contains(value) : text.equals(value))
                    : (line ? regex.matcher(text).find() : regex.matcher(text).matches());
            return hit == (op.charAt(0) != '!');
        }
    }

    /**
     * A parsed query. A metric query counts the lines of its log query in a range (ns), by every label of a line, or
     * with sum by the by labels (none without by).
     */
    private static final class Query {
        final List<Stage> selector = new ArrayList<>();
        final List<Stage> stages = new ArrayList<>();
        boolean metric;
        long range;
        boolean sum;
        List<String> by = List.of();
    }

    /**
     * An answer of HTTP 400 with a plain message.
     */
    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    /**
     * The lines held, in the order pushed.
     */
    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    public LokiStub(int port) throws IOException {
        super(port);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        try {
            switch (path) {
                case "/loki/api/v1/push":
                    push(exchange);
                    replyBytes(exchange, 204, new byte[0]);
                    break;
                case "/loki/api/v1/labels":
                    TreeSet<String> names = new TreeSet<>();
                    // The start and end parameters are not read here, so every label name ever
                    // pushed is listed. Loki instead limits the names to a time range.
                    entries.forEach(entry -> names.addAll(entry.stream().keySet()));
                    replyJson(exchange, Map.of("status", "success", "data", names));
                    break;
                case "/loki/api/v1/query_range":
                    replyJson(exchange, queryRange(query));
                    break;
                default:
                    reply(exchange, 404, "404 page not found\n");
                    break;
            }
        } catch (BadRequest | NumberFormatException | JSONException e) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            reply(exchange, 400, e.getMessage() + "\n");
        }
    }

    /**
     * {"streams":[{"stream":{labels},"values":[["<unix ns>","<line>"],...]}]}.
     */
    private void push(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new BadRequest("push takes POST");
        }
        List<Entry> pushed = new ArrayList<>();
        // Only a JSON body is read. Loki also accepts snappy-compressed protobuf pushes, which
        // this stub cannot read.
        JSONObject body = JSON.parseObject(body(exchange));
        JSONArray streams = body == null ? null : body.getJSONArray("streams");
        for (int i = 0; streams != null && i < streams.size(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            Map<String, String> labels = new TreeMap<>();
            JSONObject given = stream.getJSONObject("stream");
            if (given != null) {
                given.forEach((name, value) -> labels.put(name, String.valueOf(value)));
            }
            if (labels.isEmpty() || !labels.keySet().stream().allMatch(name -> LABEL_NAME.matcher(name).matches())) {
                throw new BadRequest("error at least one label pair is required per stream, with valid names: " + labels);
            }
            JSONArray values = stream.getJSONArray("values");
            for (int j = 0; values != null && j < values.size(); j++) {
                JSONArray value = values.getJSONArray(j);
                pushed.add(new Entry(Long.parseLong(value.getString(0)), value.getString(1), labels));
            }
        }
        entries.addAll(pushed);
    }

    private JSONObject queryRange(Map<String, String> params) {
        Query query = new Parser(params.getOrDefault("query", "")).parse();
        long end = time(params.get("end"), System.currentTimeMillis() * 1_000_000L);
        long start = time(params.get("start"), end - 3600 * SECOND);
        if (end < start) {
            throw new BadRequest("end timestamp must not be before or equal to start time");
        }
        JSONArray result = new JSONArray();
        JSONObject data = new JSONObject(true);
        data.put("resultType", query.metric ? "matrix" : "streams");
        data.put("result", result);
        List<Entry> held = new ArrayList<>(entries);
        held.sort(Comparator.comparingLong(Entry::time));
        if (!query.metric) {
            int limit = Integer.parseInt(params.getOrDefault("limit", "100"));
            List<JSONObject> lines = new ArrayList<>();
            for (Entry entry : held) {
                Map<String, String> labels = entry.time() < start || entry.time() > end ? null : labels(entry, query);
                if (labels != null) {
                    // Each kept line becomes its own stream object with a single value. Loki
                    // instead groups the lines that share a label set into one stream with many
                    // values.
                    lines.add(new JSONObject(Map.of("stream", labels,
                            "values", List.of(List.of(String.valueOf(entry.time()), entry.line())))));
                }
            }
            // The direction parameter is not read, so lines always come newest first. Loki also
            // honours direction=forward.
            Collections.reverse(lines);
            result.addAll(lines.subList(0, Math.min(limit, lines.size())));
        } else {
            long step = params.containsKey("step") ? step(params.get("step")) : Math.max((end - start) / 250 / SECOND, 1) * SECOND;
            if (step <= 0) {
                throw new BadRequest("zero or negative query resolution step widths are not accepted. Try a positive integer");
            }
            if ((end - start) / step > 11000) {
                throw new BadRequest("exceeded maximum resolution of 11,000 points per timeseries. Try decreasing the query resolution (?step=XX)");
            }
            // the lines of each series by time; a step at t counts the lines in (t - range, t]
            Map<Map<String, String>, List<Long>> times = new HashMap<>();
            for (Entry entry : held) {
                Map<String, String> labels = entry.time() <= start - query.range || entry.time() > end ? null : labels(entry, query);
                if (labels == null) {
                    continue;
                }
                if (labels.containsKey("__error__")) {
                    throw new BadRequest("pipeline error: '" + labels.get("__error__") + "' for series: '" + labels + "'.\n"
                            + "Use a label filter to intentionally skip this error. (e.g | __error__!=\"" + labels.get("__error__") + "\").\n"
                            + "To skip all errors, keep the lines without one: | __error__=\"\".");
                }
                Map<String, String> metric = new TreeMap<>(labels);
                if (query.sum) {
                    metric.keySet().retainAll(query.by);
                }
                times.computeIfAbsent(metric, key -> new ArrayList<>()).add(entry.time());
            }
            times.entrySet().stream().sorted(Comparator.comparing(series -> series.getKey().toString())).forEach(series -> {
                Map<String, String> metric = series.getKey();
                JSONArray values = new JSONArray();
                for (long t = start; t <= end; t += step) {
                    long from = t - query.range;
                    long to = t;
                    long count = series.getValue().stream().filter(time -> time > from && time <= to).count();
                    if (count > 0) {
                        Object seconds = t % SECOND == 0 ? (Object) (t / SECOND) : BigDecimal.valueOf(t / 1_000_000L, 3);
                        values.add(List.of(seconds, String.valueOf(count)));
                    }
                }
                if (!values.isEmpty()) {
                    result.add(new JSONObject(Map.of("metric", metric, "values", values)));
                }
            });
        }
        JSONObject answer = new JSONObject(true);
        answer.put("status", "success");
        answer.put("data", data);
        return answer;
    }

    /**
     * The labels of a line that passes the selector and the stages (empty values dropped), or null.
     */
    private static Map<String, String> labels(Entry entry, Query query) {
        for (Stage matcher : query.selector) {
            if (!matcher.test(entry.stream().getOrDefault(matcher.name(), ""))) {
                return null;
            }
        }
        Map<String, String> labels = new TreeMap<>(entry.stream());
        for (Stage stage : query.stages) {
            if ("json".equals(stage.kind())) {
                json(entry, labels);
            } else if (!stage.test("line".equals(stage.kind()) ? entry.line() : labels.getOrDefault(stage.name(), ""))) {
                return null;
            }
        }
        labels.values().removeIf(String::isEmpty);
        return labels;
    }

    /**
     * | json: the fields of the line become labels (nested ones joined by _, arrays skipped, a name taken by the stream
     * gets _extracted); a line that is no JSON object gets __error__="JSONParserErr".
     */
    private static void json(Entry entry, Map<String, String> labels) {
        Object parsed;
        try {
            parsed = JSON.parse(entry.line());
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed instanceof JSONObject) {
            flatten("", (JSONObject) parsed, labels, entry.stream());
        } else {
            labels.put("__error__", "JSONParserErr");
            labels.put("__error_details__", "the line is not a JSON object");
        }
    }

    private static void flatten(String prefix, JSONObject object, Map<String, String> labels, Map<String, String> stream) {
        object.forEach((key, value) -> {
            String name = prefix + key.replaceAll("[^a-zA-Z0-9_]", "_").replaceFirst("^([0-9])", "_$1");
            if (value instanceof JSONObject) {
                flatten(name + "_", (JSONObject) value, labels, stream);
            } else if (value != null && !(value instanceof JSONArray)) {
                labels.put(stream.containsKey(name) ? name + "_extracted" : name, value.toString());
            }
        });
    }

    /**
     * A time as Loki reads it: up to 10 digits are seconds, more are nanoseconds, with a dot seconds.
     */
    private static long time(String value, long fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        if (value.contains(".")) {
            return new BigDecimal(value).movePointRight(9).longValue();
        }
        // Only numeric times are read, and an RFC3339 time gives a NumberFormatException and a
        // 400. Loki accepts RFC3339 times for start and end.
        return value.length() <= 10 ? Long.parseLong(value) * SECOND : Long.parseLong(value);
    }

    /**
     * A step: a float number of seconds or a duration.
     */
    private static long step(String value) {
        return value.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(value).movePointRight(9).longValue() : duration(value);
    }

    /**
     * A duration such as 3600s, 5m, 1h30m or 300ms in nanoseconds, or -1.
     */
    private static long duration(String text) {
        Matcher part = DURATION_PART.matcher(text);
        long total = 0;
        int at = 0;
        while (at < text.length() && part.find(at) && part.start() == at) {
            total += new BigDecimal(part.group(1)).multiply(BigDecimal.valueOf(UNITS.get(part.group(2)))).longValue();
            at = part.end();
        }
        return at == text.length() && at > 0 ? total : -1;
    }

    /**
     * A recursive-descent parser of the LogQL forms above.
     */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Query parse() {
            Query query;
            if (peekWord("sum")) {
                word();
                List<String> by = peekWord("by") ? grouping() : null;
                expect("(");
                query = rangeAggregation();
                expect(")");
                if (by == null && peekWord("by")) {
                    by = grouping();
                }
                query.sum = true;
                query.by = by == null ? List.of() : by;
            } else if (peekWord("count_over_time")) {
                query = rangeAggregation();
            } else {
                query = logQuery();
            }
            skip();
            if (pos < text.length()) {
                throw fail("unexpected " + text.substring(pos, Math.min(pos + 10, text.length())));
            }
            return query;
        }

        private List<String> grouping() {
            word();
            expect("(");
            List<String> names = new ArrayList<>();
            do {
                names.add(word());
            } while (accept(","));
            expect(")");
            return names;
        }

        private Query rangeAggregation() {
            if (!"count_over_time".equals(word())) {
                throw fail("only count_over_time is supported as range aggregation");
            }
            expect("(");
            Query query = logQuery();
            expect("[");
            int close = text.indexOf(']', pos);
            long range = close < 0 ? -1 : duration(text.substring(pos, close).trim());
            if (range < 0) {
                throw fail("invalid range duration");
            }
            pos = close + 1;
            expect(")");
            query.metric = true;
            query.range = range;
            return query;
        }

        private Query logQuery() {
            Query query = new Query();
            expect("{");
            do {
                String name = word();
                query.selector.add(stage("label", name, op("=~", "!~", "!=", "=")));
            } while (accept(","));
            expect("}");
            while (true) {
                String op = op("|=", "|~", "!=", "!~", "|");
                if (op == null) {
                    return query;
                }
                if (!"|".equals(op)) {
                    query.stages.add(stage("line", null, op));
                } else if (peekWord("json")) {
                    word();
                    query.stages.add(new Stage("json", null, null, null, null));
                } else {
                    String name = word();
                    String filter = op("=~", "!~", "!=", "==", "=");
                    if (filter == null) {
                        throw fail("only string label filters (= != =~ !~) and | json are supported");
                    }
                    query.stages.add(stage("label", name, "==".equals(filter) ? "=" : filter));
                }
            }
        }

        /**
         * The stage of an operator and the string that follows it.
         */
        private Stage stage(String kind, String name, String op) {
            if (op == null) {
                throw fail("expected an operator");
            }
            String value = string();
            try {
                return new Stage(kind, name, op, value, op.endsWith("~") ? Pattern.compile(value) : null);
            } catch (PatternSyntaxException e) {
                throw fail("invalid regex " + value + ": " + e.getDescription());
            }
        }

        /**
         * A quoted string with the escapes \" \\ \n \t \r.
         */
        private String string() {
            expect("\"");
            StringBuilder value = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case '"', '\\', '\'' -> value.append(e);
                        case 'n' -> value.append('\n');
                        case 't' -> value.append('\t');
                        case 'r' -> value.append('\r');
                        default -> throw fail("invalid escape \\" + e + " in a string");
                    }
                } else {
                    value.append(c);
                }
            }
            expect("\"");
            return value.toString();
        }

        private String word() {
            skip();
            Matcher name = LABEL_NAME.matcher(text).region(pos, text.length());
            if (!name.lookingAt()) {
                throw fail("expected a name");
            }
            pos = name.end();
            return name.group();
        }

        private boolean peekWord(String word) {
            skip();
            return text.startsWith(word, pos) && (pos + word.length() == text.length()
                    || !Character.isLetterOrDigit(text.charAt(pos + word.length())) && text.charAt(pos + word.length()) != '_');
        }

        private String op(String... ops) {
            skip();
            for (String op : ops) {
                if (text.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            return null;
        }

        private boolean accept(String token) {
            return op(token) != null;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw fail("expected " + token);
            }
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private BadRequest fail(String message) {
            return new BadRequest("parse error at line 1, col " + (pos + 1) + ": syntax error: " + message);
        }
    }

}
