/*
 * Exercises the manager's thumbnail, data-source and health endpoints through MockMvc, and reads
 * the results back from node 1 directly to see what really changed there. Before every test the
 * nodes are registered and a root token is obtained. A new DataService is then created on node 1
 * and NODE2_ALIAS and started on node 1 only, so node 2 holds it stopped. The tests share the
 * token and service name kept in fields, and the health test depends on that started/stopped
 * split.
 */
package cn.com.tallera.gismanager.servermanager.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import java.util.Base64;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.client.RestTemplate;

/**
 * Thumbnails, data sources and health of a data service started on node 1 (stopped on node 2).
 */
class ServiceResourcesTest extends GisManagerTestBase {

    /**
     * Serves as the upload for thumbedit and as the comparison point for the rendered thumbnail;
     * only its first four bytes are compared on their own.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    /**
     * The nanosecond suffix gives each test instance its own service name, because JUnit builds a
     * new instance per test method, so createservice does not clash with services left on the
     * nodes by other tests or runs.
     */
    private final String name = "water" + System.nanoTime();

    private String token;

    @BeforeEach
    void serviceStartedOnNode1() throws Exception {
        registerNodes();
        // Kept in a field so that setup and every test send the same login through token(token).
        token = login("root", "root@123");
        // nodeAliases lists both nodes, so the service exists on both; the next call starts it on
        // node1 alone.
        mockMvc.perform(multipart("/services/createservice").with(token(token)).param("servicename", name).param("serviceType", "DataService")
                        .param("dataSourceType", "2").param("layers", "[]").param("nodeAliases", "node1," + NODE2_ALIAS))
                .andExpect(jsonPath("$.data.resourceId").isNumber());
        mockMvc.perform(post("/services/ops/start").with(token(token)).param("serviceName", name).param("nodeAliases", "node1"))
                .andExpect(jsonPath("$.status").value(200));
    }

    /**
     * Fetches straight from node 1 with a plain RestTemplate instead of MockMvc, so the assertions
     * see the file the node serves under /kqgis/kqmd/{name}.png.
     */
    private byte[] thumb() {
        return new RestTemplate().getForObject(nodeUrl(NODE1) + "/kqgis/kqmd/" + name + ".png", byte[].class);
    }

    @Test
    void thumbnailIsRenderedAndReplacedOnlyWithAnImage() throws Exception {
        mockMvc.perform(post("/services/thumb").with(token(token)).param("name", name)).andExpect(jsonPath("$.status").value(200));
        // A rendered thumbnail must share PNG's first four bytes yet differ from PNG, which tells
        // rendering apart from the upload that follows.
        assertThat(thumb()).startsWith(PNG[0], PNG[1], PNG[2], PNG[3]).isNotEqualTo(PNG);

        mockMvc.perform(multipart("/services/thumbedit").file(new MockMultipartFile("thumbfile", "new.png", "image/png", PNG))
                .with(token(token)).param("serviceName", name).param("isBigData", "false")).andExpect(jsonPath("$.status").value(200));
        // After thumbedit the node serves exactly the uploaded bytes.
        assertThat(thumb()).isEqualTo(PNG);
        // outside thumb.white-list
        mockMvc.perform(multipart("/services/thumbedit").file(new MockMultipartFile("thumbfile", "new.txt", "text/plain", PNG))
                .with(token(token)).param("serviceName", name).param("isBigData", "false")).andExpect(jsonPath("$.status").value(400));
    }

    @Test
    void dataSourcesAreAddedChangedAndRemovedWithEditPermission() throws Exception {
        // The listing is read on node 1 through onNode, so each assertion checks the node's state
        // rather than the manager's reply.
        String datasources = "/manager/dataservices/datasources?serviceName=" + name;
        mockMvc.perform(post("/dataServices/" + name + "/addDataSource").with(token(token)).param("dbTypeId", "10").param("connecttype", "PostgreSQL")
                        .param("server", "127.0.0.1:5432").param("database", "hydro").param("user", "postgres").param("password", "pw")
                        .param("dataSetNameList", "lakes", "rivers"))
                .andExpect(jsonPath("$.status").value(200));
        // Names are matched with their quotes, so "lakes" counts only as a whole JSON string.
        assertThat(onNode(NODE1, datasources)).contains("\"hydro\"", "\"lakes\"", "\"rivers\"");

        mockMvc.perform(post("/dataServices/" + name + "/modifyDataSourceInfo").with(token(token)).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"datasourceName\":\"hydro\",\"connInfo\":{\"connecttype\":\"PostgreSQL\",\"server\":\"127.0.0.1:5433\","
                                + "\"database\":\"hydro\"}}"))
                .andExpect(jsonPath("$.status").value(200));
        mockMvc.perform(post("/dataServices/" + name + "/deleteDataSet").with(token(token)).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"datasourceName\":\"hydro\",\"datasetNames\":[\"lakes\"]}"))
                .andExpect(jsonPath("$.status").value(200));
        // One listing proves both steps: port 5433 replaced 5432, and lakes is gone while rivers
        // remains.
        assertThat(onNode(NODE1, datasources)).contains("127.0.0.1:5433", "\"rivers\"").doesNotContain("\"lakes\"");

        // The same request without token(token) must be answered with 400; the authorised call
        // that follows is the one expected to remove the source.
        mockMvc.perform(post("/dataServices/" + name + "/deleteDataSource").contentType(MediaType.APPLICATION_JSON)
                .content("{\"datasourceName\":\"hydro\"}")).andExpect(jsonPath("$.status").value(400));
        mockMvc.perform(post("/dataServices/" + name + "/deleteDataSource").with(token(token)).contentType(MediaType.APPLICATION_JSON)
                .content("{\"datasourceName\":\"hydro\"}")).andExpect(jsonPath("$.status").value(200));
        // An empty JSON array, so removing the only data source leaves the node with none.
        assertThat(onNode(NODE1, datasources)).isEqualTo("[]");
    }

    /**
     * Neither request here carries a token; statusCode is checked in order, checkUrl in any order.
     */
    @Test
    void healthIsCheckedWhereTheServiceRuns() throws Exception {
        // a running service by its info, a stopped one by the node's health
        mockMvc.perform(get("/servicesCheckHealth").param("serviceName", name))
                .andExpect(jsonPath("$.data[*].checkResult[0].checkUrl", Matchers.containsInAnyOrder(nodeUrl(NODE2) + "/kqgis/mnt/health",
                        nodeUrl(NODE1) + "/kqgis/manager/services/queryserviceinfo?serviceName=" + name)))
                .andExpect(jsonPath("$.data[*].checkResult[0].statusCode", Matchers.contains(200, 200)));
        // The three URIs are the service's own proxy path, a proxy path of an unknown service and
        // an absolute node URL; Matchers.contains requires 0, -1 and 2 in exactly that order, so
        // the answer keeps the order of checkHealthUris.
        mockMvc.perform(get("/services/checkServiceHealth").param("checkHealthUris", "/" + name + "-proxy/kqgis/mnt/health",
                        "/nosuch-proxy/kqgis/rest/services/nosuch/map", nodeUrl(NODE1) + "/kqgis/mnt/health"))
                .andExpect(jsonPath("$.data[*].status", Matchers.contains(0, -1, 2)));
    }

}
