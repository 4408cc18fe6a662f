package cn.com.tallera.gismanager.servermanager.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.nio.charset.StandardCharsets;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

class ServicePublishTest extends GisManagerTestBase {

    private static final String NODE2_ALIAS = "node2-" + NODE2.getPort();

    private final String name = "city" + System.nanoTime();

    @BeforeEach
    void nodesRegistered() throws Exception {
        mockMvc.perform(register(NODE1, "node1").param("isForceReg", "true"));
        mockMvc.perform(register(NODE2, NODE2_ALIAS).param("isForceReg", "true"));
    }

    private JSONArray nodes(String which) throws Exception {
        return JSON.parseObject(mockMvc.perform(get("/services/" + name + "/nodes/" + which)).andReturn().getResponse().getContentAsString())
                .getJSONArray("data");
    }

    @Test
    void mapServiceIsPublishedStartedStoppedAndDeletedOnBothNodes() throws Exception {
        String token = login("root", "root@123");
        mockMvc.perform(multipart("/services/createservice")
                        .file(new MockMultipartFile("file", name + ".kqmd", "application/octet-stream", "map document".getBytes(StandardCharsets.UTF_8)))
                        .header("ua_token", token).param("ua_token", token)
                        .param("servicename", name).param("serviceType", "MapService").param("nodeAliases", "node1," + NODE2_ALIAS))
                .andExpect(jsonPath("$.data.resourceId").isNumber());
        assertThat(nodes("stopped")).contains(nodeUrl(NODE1), nodeUrl(NODE2));

        mockMvc.perform(post("/services/enable").header("ua_token", token).param("ua_token", token).param("serviceName", name))
                .andExpect(jsonPath("$.status").value(200));
        assertThat(nodes("started")).contains(nodeUrl(NODE1), nodeUrl(NODE2));
        mockMvc.perform(post("/services/disable").header("ua_token", token).param("ua_token", token).param("serviceName", name))
                .andExpect(jsonPath("$.status").value(200));
        assertThat(nodes("stopped")).contains(nodeUrl(NODE1), nodeUrl(NODE2));

        mockMvc.perform(post("/services/ops/delete").header("ua_token", token).param("ua_token", token).param("serviceName", name))
                .andExpect(jsonPath("$.status").value(200));
        assertThat(nodes("all")).isEmpty();
        mockMvc.perform(get("/v1/resource/getbyservicename/" + name)).andExpect(jsonPath("$.data").doesNotExist());
    }

    @Test
    void publishedServiceIsListedEditedAndMigrated() throws Exception {
        String token = login("root", "root@123");
        mockMvc.perform(multipart("/services/createservice")
                        .file(new MockMultipartFile("file", name + ".kqmd", "application/octet-stream", "map document".getBytes(StandardCharsets.UTF_8)))
                        .header("ua_token", token).param("ua_token", token)
                        .param("servicename", name).param("serviceType", "MapService").param("nodeAliases", "node1"))
                .andExpect(jsonPath("$.data.resourceId").isNumber());
        mockMvc.perform(get("/services").param("servicetype", "MapService"))
                .andExpect(jsonPath("$.data[?(@.name == '" + name + "')]").isNotEmpty());

        mockMvc.perform(post("/services/" + name + "/props").header("ua_token", token).param("aliasname", "new city").param("description", "edited"))
                .andExpect(jsonPath("$.code").value(200));
        mockMvc.perform(get("/services/" + name + "/props")).andExpect(jsonPath("$.data.aliasName").value("new city"));

        mockMvc.perform(post("/services/createservice/name").header("ua_token", token).param("ua_token", token)
                        .param("serviceName", name).param("nodeAliases", NODE2_ALIAS))
                .andExpect(jsonPath("$.status").value(200));
        assertThat(nodes("all")).contains(nodeUrl(NODE1), nodeUrl(NODE2));
    }

    @Test
    void publishedServiceIsViewedAndCounted() throws Exception {
        String token = login("root", "root@123");
        mockMvc.perform(multipart("/services/createservice")
                        .file(new MockMultipartFile("file", name + ".kqmd", "application/octet-stream", "map document".getBytes(StandardCharsets.UTF_8)))
                        .header("ua_token", token).param("ua_token", token)
                        .param("servicename", name).param("aliasname", "city").param("serviceType", "MapService").param("nodeAliases", "node1"))
                .andExpect(jsonPath("$.data.resourceId").isNumber());
        mockMvc.perform(post("/services/hits").param("serviceName", name)).andExpect(jsonPath("$.data.serviceHits").value(1));
        mockMvc.perform(post("/services/hits").param("serviceName", name)).andExpect(jsonPath("$.data.serviceHits").value(2));
        mockMvc.perform(get("/services/queryserviceinfo").header("ua_token", token).param("servicename", name))
                .andExpect(jsonPath("$..serviceHits", Matchers.hasItem(2)));
    }

    @Test
    void mongodbTileStoreIsReachedOnlyWhereOneAnswers() throws Exception {
        MongoServer mongo = new MongoServer(new MemoryBackend());
        InetSocketAddress address = mongo.bind();
        try {
            mockMvc.perform(get("/services/mongodb/connect-test").param("uri", "127.0.0.1:" + address.getPort()).param("dbName", "tiles"))
                    .andExpect(jsonPath("$.status").value(200));
        } finally {
            mongo.shutdownNow();
        }
        mockMvc.perform(get("/services/mongodb/connect-test").param("uri", "127.0.0.1:" + address.getPort()).param("dbName", "tiles"))
                .andExpect(jsonPath("$.status").value(400));
        // the port is required
        mockMvc.perform(get("/services/mongodb/connect-test").param("uri", "127.0.0.1").param("dbName", "tiles"))
                .andExpect(jsonPath("$.status").value(400));
    }

}
