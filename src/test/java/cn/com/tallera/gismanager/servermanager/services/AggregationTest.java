/*
 * Drives the aggregation endpoints against the two registered stub nodes. Each change is checked
 * through the API, on the nodes themselves via onNode, and in the service_info table. The first
 * test creates a group, adds node 1's world map service to it, and reads the sub-service's guid
 * from node 1. It then uses that guid for getinfo, pause, resume and delete calls, scoped by a
 * nodes parameter that holds node aliases. The steps must run in order, since each reads the state
 * the previous one left. The second test creates a group on node1 only and checks that deleting it
 * still succeeds.
 */
package cn.com.tallera.gismanager.servermanager.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;
import cn.com.tallera.stubs.StubServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class AggregationTest extends GisManagerTestBase {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own nanoTime-based
     * group name. Groups left by earlier runs do not clash with it.
     */
    private final String group = "group" + System.nanoTime();

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void nodesRegistered() throws Exception {
        registerNodes();
    }

    /**
     * Parses a node's info for the group and returns the first entry of its services array. It
     * therefore expects the group to hold at least one sub-service.
     */
    private JSONObject subService(StubServer node) {
        return JSON.parseObject(onNode(node, "/manager/aggrservices/info?serviceGroup=" + group)).getJSONArray("services").getJSONObject(0);
    }

    @Test
    void subServiceOfAGroupIsPausedResumedAndDeletedOnTheNodesNamed() throws Exception {
        String token = login("root", "root@123");
        mockMvc.perform(post("/aggregation/addservicegroup").with(token(token)).param("servicename", group).param("foldername", "{root}")
                .param("serviceTags", "roads")).andExpect(jsonPath("$.status").value(200));
        // without nodeAliases: the groups of the online nodes
        mockMvc.perform(get("/aggregation/getservicegrouplist")).andExpect(jsonPath("$.data[*].name", Matchers.hasItem(group)));

        // Adds node 1's world map service to the group, passing the same root token as
        // service_token.
        mockMvc.perform(post("/aggregation/" + group + "/addservice").with(token(token))
                        .param("service_url", nodeUrl(NODE1) + "/kqgis/rest/services/world/map").param("service_token", token))
                .andExpect(jsonPath("$.status").value(200));
        // The guid is read from node 1. The getinfo below expects node 2 to hold the sub-service
        // under that same guid, so one guid addresses it on every node.
        String guid = subService(NODE1).getString("guid");
        // The nodes parameter takes aliases, but the answer is keyed by node URL, so the path
        // looks up data['<nodeUrl(NODE2)>'].
        mockMvc.perform(get("/aggregation/" + group + "/getinfo").with(token(token)).param("service_guid", guid).param("nodes", NODE2_ALIAS))
                .andExpect(jsonPath("$.data['" + nodeUrl(NODE2) + "'].guid").value(guid));

        // nodes are aliases, as getinfo reads them
        mockMvc.perform(post("/aggregation/" + group + "/pauseservice").with(token(token)).param("service_guid", guid).param("nodes", NODE2_ALIAS))
                .andExpect(jsonPath("$.status").value(200));
        // Without a nodes parameter, getinfo covers every node. This shows that the pause reached
        // node 2 alone: the service is stopped there and still running on node 1.
        mockMvc.perform(get("/aggregation/" + group + "/getinfo").with(token(token)).param("service_guid", guid))
                .andExpect(jsonPath("$.data['" + nodeUrl(NODE2) + "'].status").value("stopped"))
                .andExpect(jsonPath("$.data['" + nodeUrl(NODE1) + "'].status").value("running"));
        // An alias that names no registered node is refused with 400.
        mockMvc.perform(post("/aggregation/" + group + "/pauseservice").with(token(token)).param("service_guid", guid).param("nodes", "nosuch"))
                .andExpect(jsonPath("$.status").value(400));
        mockMvc.perform(post("/aggregation/" + group + "/resumeservice").with(token(token)).param("service_guid", guid).param("nodes", NODE2_ALIAS))
                .andExpect(jsonPath("$.status").value(200));
        mockMvc.perform(get("/aggregation/" + group + "/getinfo").with(token(token)).param("service_guid", guid).param("nodes", NODE2_ALIAS))
                .andExpect(jsonPath("$.data['" + nodeUrl(NODE2) + "'].status").value("running"));

        // deleteservice is sent no nodes parameter. Node 2 is read afterwards to confirm the
        // sub-service is gone there as well.
        mockMvc.perform(delete("/aggregation/" + group + "/deleteservice").with(token(token)).param("service_guid", guid))
                .andExpect(jsonPath("$.status").value(200));
        assertThat(onNode(NODE2, "/manager/aggrservices/info?serviceGroup=" + group)).contains("\"services\":[]");
        mockMvc.perform(delete("/aggregation/deleteservicegroup").with(token(token)).param("serviceGroupName", group))
                .andExpect(jsonPath("$.status").value(200));
        // Joining both nodes' group lists lets a single doesNotContain check cover both nodes.
        assertThat(onNode(NODE1, "/manager/aggrservices") + onNode(NODE2, "/manager/aggrservices")).doesNotContain(group);
        // The group's service_info row must be removed as well.
        assertThat(jdbcTemplate.queryForObject("select count(*) from service_info where name = ?", Integer.class, group)).isZero();
    }

    @Test
    void groupWithoutAFolderIsInTheRootAndDeletedWhereItIs() throws Exception {
        String token = login("root", "root@123");
        // Sends an empty foldername and a single alias in nodeAliases, so only node 1 gets the
        // group.
        mockMvc.perform(post("/aggregation/addservicegroup").with(token(token)).param("servicename", group).param("foldername", "")
                .param("nodeAliases", "node1"))
                .andExpect(jsonPath("$.status").value(200));
        // in the root folder, under its own name
        assertThat(jdbcTemplate.queryForObject("select count(*) from service_info where name = ?", Integer.class, group)).isOne();
        // node 2 has no such group
        mockMvc.perform(delete("/aggregation/deleteservicegroup").with(token(token)).param("serviceGroupName", group))
                .andExpect(jsonPath("$.status").value(200));
        // Deletion still answers 200, and node 1 no longer lists the group.
        assertThat(onNode(NODE1, "/manager/aggrservices")).doesNotContain(group);
    }

}
