/*
 * Before each test, three lines are pushed to the log server through its push API. The tests then
 * query the manager's log endpoints: listing by level, keyword, status and user, following a trace
 * id, counting requests in total, per service and per hour, exporting a workbook, and reading the
 * user-centre log. Each line carries a trace id and a user name unique to the test instance, so
 * filters on them pick these lines out of whatever else the store holds. The timestamps sit around
 * the start of the last whole hour, and the hourly counts depend on that placement.
 */
package cn.com.tallera.gismanager.servermanager.log;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Log lines pushed to the Loki stand-in as the services write them: two gis-service requests an hour apart and a
 * system error, all with a trace id of their own.
 */
class LogsTest extends GisManagerTestBase {

    /**
     * Format of the start and end parameters that the log endpoints take, down to the second.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Unique per test instance, as is user. Together they tie the pushed lines to this test.
     */
    private final String tid = "t" + System.nanoTime();
    private final String user = "u" + System.nanoTime();
    // the last whole hour (at least ten seconds back, so that the lines pushed just after it are past)
    private final LocalDateTime hour = LocalDateTime.now().minusSeconds(10).withMinute(0).withSecond(0).withNano(0);

    /**
     * Sends one line as a single stream labelled with the job. Its one value pairs a nanosecond
     * timestamp string with the line as JSON text. The response is not checked.
     */
    private void push(String job, LocalDateTime time, Map<String, Object> line) {
        // Push timestamps are nanoseconds since the epoch. The local time is placed in the system
        // zone, turned into milliseconds and multiplied by 1_000_000, so 1 ms becomes 1,000,000 ns
        // and finer precision is dropped.
        long nanos = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() * 1_000_000L;
        String body = JSON.toJSONString(Map.of("streams", List.of(Map.of("stream", Map.of("job", job),
                "values", List.of(List.of(String.valueOf(nanos), JSON.toJSONString(line)))))));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        new RestTemplate().postForEntity("http://127.0.0.1:" + LOKI.getPort() + "/loki/api/v1/push", new HttpEntity<>(body, headers), String.class);
    }

    /**
     * An access-log line for a GET on the service's proxy map URL with the given status. Its
     * logtime is fixed text, independent of the time the line is pushed with.
     */
    private Map<String, Object> request(String service, int status) {
        return Map.ofEntries(Map.entry("tid", tid), Map.entry("userName", user), Map.entry("serviceName", service),
                Map.entry("serviceType", "MapService"), Map.entry("serviceOwner", "root"), Map.entry("serviceSourceType", "gisService"),
                Map.entry("statusCode", String.valueOf(status)), Map.entry("clientIp", "127.0.0.1"), Map.entry("method", "GET"),
                Map.entry("requestUrl", "/" + service + "-proxy/kqgis/rest/services/" + service + "/map"), Map.entry("elapsedTime", "5"),
                Map.entry("logtime", "26-01-01 10:00:00.000"), Map.entry("level", "INFO"), Map.entry("msg", "request"));
    }

    @BeforeEach
    void linesPushed() {
        // Thirty minutes before the hour, so it falls in the earlier hourly bucket.
        push("accessLog", hour.minusMinutes(30), request("world", 200));
        // One second after the hour with status 404. It is the only line the status filter should
        // match, and the only one in the hour's own bucket.
        push("accessLog", hour.plusSeconds(1), request("china", 404));
        // An error line on its own job. Its message holds the user name, so a keyword search finds
        // it, and it shares the trace id with the two requests.
        push("errorLog", hour.plusSeconds(2), Map.of("tid", tid, "level", "ERROR", "msg", "disk of " + user + " is full",
                "filename", "/var/log/error.log", "logtime", "26-01-01 10:00:02.000"));
    }

    @Test
    void linesAreFoundByLevelKeywordStatusAndTrace() throws Exception {
        // The window runs from two hours before the hour to a minute from now, so it holds all
        // three lines.
        String start = hour.minusHours(2).format(TIME);
        String end = LocalDateTime.now().plusMinutes(1).format(TIME);
        // Only the error line has level error and the user's name in its text.
        mockMvc.perform(get("/log/list").param("logType", "systemLog").param("level", "error").param("keywords", user)
                        .param("start", start).param("end", end).param("limit", "10"))
                .andExpect(jsonPath("$.data[*].message", Matchers.contains("disk of " + user + " is full")));
        // With level info the same search finds nothing, since the only system line is at ERROR.
        mockMvc.perform(get("/log/list").param("logType", "systemLog").param("level", "info").param("keywords", user)
                        .param("start", start).param("end", end).param("limit", "10"))
                .andExpect(jsonPath("$.data.length()").value(0));
        // Status 404 and the user name pick out the china request, reported by its request URL.
        mockMvc.perform(get("/log/list").param("logType", "accessLog").param("status", "404").param("userName", user)
                        .param("start", start).param("end", end).param("limit", "10"))
                .andExpect(jsonPath("$.data[*].request", Matchers.contains("/china-proxy/kqgis/rest/services/china/map")));
        // All three lines share the trace id, whatever their job.
        mockMvc.perform(get("/log/trace/" + tid)).andExpect(jsonPath("$.data.length()").value(3));
    }

    @Test
    void requestsAreCountedPerUserServiceAndHour() throws Exception {
        // From one hour before the hour to thirty minutes past it. Both access lines, at minus 30
        // minutes and plus 1 second, fall inside, so the total is 2.
        String start = hour.minusHours(1).format(TIME);
        String end = hour.plusMinutes(30).format(TIME);
        // Both requests carry serviceSourceType gisService, so both are counted.
        mockMvc.perform(get("/log/request/count").param("userNames", user).param("startTime", start).param("endTime", end)
                        .param("logType", "gisServiceLog").param("serviceSourceType", "gisService"))
                .andExpect(jsonPath("$.data.total").value(2));
        // Grouping by serviceName gives one group each for world and china, in either order.
        mockMvc.perform(get("/log/request/count/group").param("userName", user).param("start", start).param("end", end)
                        .param("logType", "accessLog").param("groupName", "serviceName"))
                .andExpect(jsonPath("$.data[*].serviceName", Matchers.containsInAnyOrder("world", "china")));
        // Each service counts 1. For the hourly counts below, take the hour as 10:00: start 09:00
        // and end 10:00 give buckets 09 and 10, holding the 09:30 and 10:00:01 lines, one each.
        // Start 09:15 and end 10:00:05 put the same two lines into the same two buckets.
        mockMvc.perform(get("/log/request/count/service").param("userName", user).param("start", start).param("end", end)
                        .param("logType", "accessLog"))
                .andExpect(jsonPath("$.data[*].requestCount", Matchers.contains(1, 1)));
        // one bucket an hour, the one of the end time included
        mockMvc.perform(get("/log/request/count/time").param("userName", user).param("start", start).param("end", hour.format(TIME))
                        .param("logType", "accessLog").param("groupType", "hour"))
                .andExpect(jsonPath("$.data[*].logtime", Matchers.contains(hour.minusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH")),
                        hour.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH")))))
                .andExpect(jsonPath("$.data[*].requestCount", Matchers.contains(1, 1)));
        // from the middle of an hour to just past the next: the last, partial hour is counted too
        mockMvc.perform(get("/log/request/count/time").param("userName", user).param("start", hour.minusMinutes(45).format(TIME))
                        .param("end", hour.plusSeconds(5).format(TIME)).param("logType", "accessLog").param("groupType", "hour"))
                .andExpect(jsonPath("$.data[*].requestCount", Matchers.contains(1, 1)));
    }

    @Test
    void linesAreExportedAndTheUserCentreLogRead() throws Exception {
        // The export is an attachment named .xlsx. Its bytes start with the zip signature PK,
        // since an xlsx file is a zip archive.
        byte[] workbook = mockMvc.perform(get("/log/export").param("logType", "accessLog").param("userName", user)
                        .param("start", hour.minusHours(2).format(TIME)).param("end", LocalDateTime.now().plusMinutes(1).format(TIME)))
                .andExpect(header().string("Content-Disposition", Matchers.endsWith(".xlsx")))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(new String(workbook, 0, 2)).isEqualTo("PK");
        // Reads the user-centre log with the second test user's token, one record per page. The
        // first record must belong to that user.
        mockMvc.perform(get("/log/upms").with(token(login("lisi", "lisi@123"))).param("current", "1").param("size", "1"))
                .andExpect(jsonPath("$.data.content[0].loginName").value("lisi"));
    }

}
