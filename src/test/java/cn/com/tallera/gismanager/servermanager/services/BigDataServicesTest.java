/*
 * Covers big-data services end to end. Dataflow streams are published through createservice, then
 * started, stopped and deleted, with the big-data server's stream state read directly through
 * RestTemplate. A geocoding service is published and the helper endpoints are checked: status,
 * URLs and disk listings. The file also checks a publication the big-data server refuses, and the
 * stream list filtered by permission. Each test instance uses its own nanoTime-based name, which
 * also serves as the Kafka topic. Results are checked in three places: the JSON answers, the
 * big-data server, and the resource tables through JdbcTemplate.
 */
package cn.com.tallera.gismanager.servermanager.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

class BigDataServicesTest extends GisManagerTestBase {

    /**
     * Unique per test instance. It is also used as the Kafka topic, since a source that is already
     * published is refused.
     */
    private final String name = "cars" + System.nanoTime();

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * A stream of a topic of its own (a source already published is refused), or of a file of the big-data server's disk.
     */
    private MockMultipartHttpServletRequestBuilder publishStream(String serviceName, String path) {
        // The input type follows the path: a "kafka:" prefix selects kafka and anything else
        // selects file, so "/data/nosuch.csv" goes out as a file source. The cast gets back the
        // multipart builder type, which the return type of param does not keep.
        return (MockMultipartHttpServletRequestBuilder) multipart("/services/createservice").param("servicename", serviceName)
                .param("serviceType", "dataflow").param("inputtype", path.startsWith("kafka:") ? "kafka" : "file").param("path", path)
                .param("format", "csv");
    }

    private String streamState(String streamId) {
        // Reads a stream's state from the big-data server directly, without going through the
        // manager. RestTemplate throws HttpClientErrorException.NotFound on a 404, and the check
        // after deletion relies on that.
        return new RestTemplate().getForObject(bigDataUrl() + "/streaming/rest/manager/dataflow/state?streamid=" + streamId, String.class);
    }

    @Test
    void dataflowServiceIsPublishedStartedStoppedAndDeletedOnTheBigDataServer() throws Exception {
        String token = login("root", "root@123");
        String streamId = answer(publishStream(name, "kafka://127.0.0.1:9092/" + name).with(token(token)))
                .getJSONObject("data").getString("bigDataServiceId");
        // A newly published stream is listed as stopped. The filter expression yields a list,
        // hence contains("stopped").
        mockMvc.perform(get("/services/listByToken").with(token(token)))
                .andExpect(jsonPath("$.data[?(@.name == '" + name + "')].status", Matchers.contains("stopped")));

        mockMvc.perform(post("/services/ops/start").with(token(token)).param("serviceName", name).param("serviceType", "dataflow"))
                .andExpect(jsonPath("$.data").value("started"));
        // While started, the stream reports content "1" on the big-data server. After the stop
        // below it reports "0".
        assertThat(streamState(streamId)).contains("\"content\":\"1\"");
        mockMvc.perform(get("/services/queryserviceinfo").with(token(token)).param("servicename", name).param("isBigData", "true"))
                .andExpect(jsonPath("$.data.props.metadata.path").value("kafka://127.0.0.1:9092/" + name))
                .andExpect(jsonPath("$.data.props.status").value("running"));
        // Adds the emulator with a file from the big-data disk to the started stream, addressed by
        // its stream id.
        mockMvc.perform(get("/rest/services/bigdata/emulator/add").param("streamId", streamId).param("path", "/data/streams/ships.json"))
                .andExpect(jsonPath("$.status").value(200));
        mockMvc.perform(post("/services/ops/stop").with(token(token)).param("serviceName", name).param("serviceType", "dataflow"))
                .andExpect(jsonPath("$.data").value("stopped"));
        assertThat(streamState(streamId)).contains("\"content\":\"0\"");

        mockMvc.perform(post("/services/ops/delete").with(token(token)).param("serviceName", name).param("serviceType", "dataflow"))
                .andExpect(jsonPath("$.status").value(200));
        // After deletion the state lookup gets a 404, so the stream is gone from the big-data
        // server.
        assertThatThrownBy(() -> streamState(streamId)).isInstanceOf(HttpClientErrorException.NotFound.class);
        assertThat(jdbcTemplate.queryForObject("select count(*) from resource where service_name = ?", Integer.class, name)).isZero();
    }

    @Test
    void geocodingServiceIsPublishedAndTheHelpersAnswer() throws Exception {
        String token = login("root", "root@123");
        mockMvc.perform(multipart("/services/createservice").with(token(token)).param("servicename", name).param("serviceType", "geocoding")
                        .param("filepath", "/data/address/poi.csv").param("dataFormat", "csv").param("schema", "{\"address\":\"addr\"}"))
                .andExpect(jsonPath("$.data.bigDataServiceId").isString());
        // only dataflow services start or stop
        mockMvc.perform(post("/services/ops/start").with(token(token)).param("serviceName", name).param("serviceType", "geocoding"))
                .andExpect(jsonPath("$.status").value(400));
        // Exactly two status entries are expected, both true, because contains demands that exact
        // count.
        mockMvc.perform(get("/rest/services/getBigDataStatus")).andExpect(jsonPath("$.data[*].status", Matchers.contains(true, true)));
        mockMvc.perform(get("/getbigdataurl")).andExpect(jsonPath("$.data").value(bigDataUrl()));
        // The websocket URL of the named dataflow is expected to be the big-data base URL itself.
        mockMvc.perform(get("/rest/services/" + name + "/dataflow/getwebsocketurl")).andExpect(jsonPath("$.data").value(bigDataUrl()));
        // includeSuffix narrows /data/address to its csv file. In the next call, filterFile true
        // leaves only the directories of /data, address and streams.
        mockMvc.perform(get("/network/bigdata/disk/getDirectory").param("filePath", "/data/address").param("includeSuffix", "csv"))
                .andExpect(jsonPath("$.data.children[*].name", Matchers.contains("poi.csv")));
        mockMvc.perform(get("/network/bigdata/disk/getDirectory").param("filePath", "/data").param("filterFile", "true"))
                .andExpect(jsonPath("$.data.children[*].name", Matchers.contains("address", "streams")));
    }

    @Test
    void refusalOfTheBigDataServerIsAnsweredWithItsMessageAndRecordsNothing() throws Exception {
        // The path does not exist on the big-data disk, so the server refuses it. The manager
        // answers 400 with a title that names the path, and the count below shows that no resource
        // row was written.
        mockMvc.perform(publishStream(name, "/data/nosuch.csv").with(token(login("root", "root@123"))))
                .andExpect(jsonPath("$.status").value(400))
                .andExpect(jsonPath("$.title").value(Matchers.containsString("/data/nosuch.csv")));
        assertThat(jdbcTemplate.queryForObject("select count(*) from resource where service_name = ?", Integer.class, name)).isZero();
    }

    @Test
    void streamListKeepsOnlyTheStreamsTheCallerMayUse() throws Exception {
        String token = login("root", "root@123");
        // The first stream's resourceId is kept so that stream can be made private below. The
        // second stream, name + "p", keeps the permission it was published with.
        int resourceId = answer(publishStream(name, "kafka://127.0.0.1:9092/" + name).with(token(token)))
                .getJSONObject("data").getIntValue("resourceId");
        mockMvc.perform(publishStream(name + "p", "kafka://127.0.0.1:9092/" + name + "p").with(token(token)));
        // made private to its owner (root, cid 1)
        jdbcTemplate.update("update resource_permission set grant_type = 'Private', grant_id = '1' where resource_id = ?", resourceId);

        // Without a token the private stream is left out and the other one is listed. With root's
        // token both appear.
        mockMvc.perform(get("/rest/services/getStreamList")).andExpect(jsonPath("$.data[*].name", Matchers.hasItem(name + "p")))
                .andExpect(jsonPath("$.data[*].name", Matchers.not(Matchers.hasItem(name))));
        mockMvc.perform(get("/rest/services/getStreamList").with(token(token)))
                .andExpect(jsonPath("$.data[*].name", Matchers.hasItems(name, name + "p")));
    }

}
