/*
 * Runs the cluster side of the manager against two registered nodes: node listing, registration
 * rules, service sync, node callbacks, load-balancer choice, re-registration at start and the
 * gateway rule. The static registered flag makes the setup run once for the whole class. In that
 * setup both nodes are force-registered and a sync of both aliases for root is posted twice, so
 * later tests find the imported services. Tests share and change this state. The ones that remove
 * a service record or deregister node 2 bring it back before they end.
 */
package cn.com.tallera.gismanager.servermanager.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;
import cn.com.tallera.gismanager.servermanager.config.GisServiceNodeAutoRegisterConfig;
import cn.com.tallera.gismanager.servermanager.util.CanarySupport;

import com.alibaba.fastjson.JSONArray;

import java.util.HashSet;
import java.util.Set;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.web.client.RestTemplate;

class ClusterNodesTest extends GisManagerTestBase {

    @Autowired
    LoadBalancerClient loadBalancerClient;
    @Autowired
    GisServiceNodeAutoRegisterConfig autoRegisterConfig;

    private static final String NODE2_ALIAS = "node2-" + NODE2.getPort();
    /**
     * Static because JUnit creates a new instance for each test method by default; an instance
     * field would reset, and the registration and sync would then run before every test.
     */
    private static boolean registered;

    @BeforeEach
    void nodesRegisteredAndSynced() throws Exception {
        if (registered) {
            return;
        }
        // Forced, so an alias left over from another test class does not block it; data must be
        // true for an accepted registration.
        mockMvc.perform(register(NODE1, "node1").param("isForceReg", "true")).andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(register(NODE2, NODE2_ALIAS).param("isForceReg", "true")).andExpect(jsonPath("$.data").value(true));
        // Syncing twice lets servicesOfANodeAreImportedOnceHoweverOftenSynced check that the
        // second sync adds no duplicate service records.
        for (int i = 0; i < 2; i++) {
            mockMvc.perform(post("/sync").param("nodeAliases", "node1", NODE2_ALIAS).param("ownerLoginName", "root")
                    .param("uaToken", login("root", "root@123")));
        }
        registered = true;
    }

    /**
     * Reads the data array of a GET answer, for the assertions on lists of node URLs.
     */
    private JSONArray data(String url) throws Exception {
        return answer(get(url)).getJSONArray("data");
    }

    @Test
    void registeredNodesAreListedOnline() throws Exception {
        mockMvc.perform(get("/gisservers")).andExpect(jsonPath("$.data", Matchers.hasItems(nodeUrl(NODE1), nodeUrl(NODE2))));
        // nodeType 2 together with the alias narrows the list to node 2, whose health must read
        // passing.
        mockMvc.perform(get("/nodes/info").param("nodeType", "2").param("serviceAlias", NODE2_ALIAS))
                .andExpect(jsonPath("$.data[0].url").value(nodeUrl(NODE2)))
                .andExpect(jsonPath("$.data[0].health").value("passing"));
        mockMvc.perform(get("/inner/gismanager/nodelist")).andExpect(jsonPath("$.data[?(@.alias == '" + NODE2_ALIAS + "')].port").value(NODE2.getPort()));
        mockMvc.perform(get("/nodes/nodexporter")).andExpect(jsonPath("$.data[0].port").value(9100));
        mockMvc.perform(get("/servermanager/gatewayaddr")).andExpect(jsonPath("$.data.gatewayAddr").value("http://" + GATEWAY_HOST + ":" + GATEWAY.getPort()));
    }

    @Test
    void registrationIsRefusedForATakenAliasABadNodeOrANonRootUser() throws Exception {
        // Without isForceReg, registering an alias that is already taken is refused with status
        // 1106.
        mockMvc.perform(register(NODE2, NODE2_ALIAS)).andExpect(jsonPath("$.status").value(1106));
        // nothing answers the health check of a node at port 9
        mockMvc.perform(post("/services/nodes/register").header("ua_token", login("root", "root@123"))
                        .header("X-Forwarded-Host", GATEWAY_HOST + ":" + GATEWAY.getPort())
                        .param("serviceAlias", "node9").param("ipAddress", "127.0.0.1").param("port", "9"))
                .andExpect(jsonPath("$.title", Matchers.containsString("health check failed")));
        // Even a forced registration is refused with 403 when the token belongs to a non-root
        // user.
        mockMvc.perform(register(NODE2, NODE2_ALIAS, login("zhangsan", "zhangsan@123")).param("isForceReg", "true"))
                .andExpect(jsonPath("$.status").value(403));
    }

    @Test
    void servicesOfANodeAreImportedOnceHoweverOftenSynced() throws Exception {
        // After two syncs, china must have exactly one record on node 2's port, and that record
        // must be in the running state.
        mockMvc.perform(get("/service/serviceInfoInner").param("serviceName", "china"))
                .andExpect(jsonPath("$.data[?(@.port == " + NODE2.getPort() + ")]", Matchers.hasSize(1)))
                .andExpect(jsonPath("$.data[?(@.port == " + NODE2.getPort() + ")].status").value("running"));
        mockMvc.perform(get("/service/nodeOwner").param("serviceName", "china")).andExpect(jsonPath("$.data").value("root"));
        mockMvc.perform(get("/services")).andExpect(jsonPath("$.data[?(@.name == 'china')].owner", Matchers.hasItem("root")));
    }

    @Test
    void nodesOfAServiceFollowItsStatus() throws Exception {
        // world runs on node 1 and is stopped on node 2
        assertThat(data("/services/world/nodes/started")).contains(nodeUrl(NODE1)).doesNotContain(nodeUrl(NODE2));
        assertThat(data("/services/world/nodes/stopped")).contains(nodeUrl(NODE2)).doesNotContain(nodeUrl(NODE1));
        assertThat(data("/services/world/nodes/all")).contains(nodeUrl(NODE1), nodeUrl(NODE2));
        mockMvc.perform(get("/services/world/info")).andExpect(jsonPath("$.data[?(@.nodeName == '" + NODE2_ALIAS + "')].addr").value(nodeUrl(NODE2)));
        // An unknown service answers an empty array rather than an error or null.
        mockMvc.perform(get("/services/nosuch/info")).andExpect(jsonPath("$.data").isArray()).andExpect(jsonPath("$.data").isEmpty());
    }

    @Test
    void nodeCallbacksKeepTheRecords() throws Exception {
        // The node callback removes china's record on node 2, and the started list drops node 2.
        // The POST after it adds the record back, so the shared setup stays as the other tests
        // expect it.
        mockMvc.perform(delete("/v2/cluster/services").param("serviceName", "china").param("nodeUrl", nodeUrl(NODE2)))
                .andExpect(jsonPath("$.data").value(true));
        assertThat(data("/services/china/nodes/all")).doesNotContain(nodeUrl(NODE2));
        mockMvc.perform(post("/v2/cluster/services").param("serviceName", "china").param("owner", "root").param("cid", "1")
                .param("nodeUrl", nodeUrl(NODE2))).andExpect(jsonPath("$.data").value(true));
        assertThat(data("/services/china/nodes/started")).contains(nodeUrl(NODE2));
    }

    @Test
    void loadBalancerPicksANodeThatRunsTheService() {
        Set<Integer> ports = new HashSet<>();
        // Tagging the thread with a service name makes the load balancer choose only among nodes
        // that run it. The finally block removes the X-SERVICE-ROUTE entry of the MDC, so the tag
        // does not reach later calls on this thread.
        CanarySupport.tagCurrentGisServiceName("china");
        try {
            // Ten picks; if node 1 were ever chosen, its port would join the set and
            // containsExactly would fail.
            for (int i = 0; i < 10; i++) {
                ports.add(loadBalancerClient.choose("gis-service").getPort());
            }
        } finally {
            MDC.remove("X-SERVICE-ROUTE");
        }
        // china runs on node 2 only
        assertThat(ports).containsExactly(NODE2.getPort());
        // a route of micro components picks by address, and none where no node is at the address named
        try {
            MDC.put("X-SERVICE-ROUTE", "gis-service:127.0.0.1;api-gateway:" + GATEWAY_HOST);
            assertThat(loadBalancerClient.choose("gis-service")).isNotNull();
            MDC.put("X-SERVICE-ROUTE", "gis-service:127.0.0.3");
            assertThat(loadBalancerClient.choose("gis-service")).isNull();
        } finally {
            MDC.remove("X-SERVICE-ROUTE");
        }
    }

    @Test
    void storedNodesAreRegisteredAgainAtStart() throws Exception {
        // Re-registers node 2 with tag t3, so the stored record carries a tag that the start-up
        // re-registration must bring back.
        mockMvc.perform(register(NODE2, NODE2_ALIAS).param("isForceReg", "true").param("tags", "t3"));
        // Deregisters node 2 directly in Consul, under the id gis-service-127.0.0.1.<port>, so
        // only the manager's stored records can restore it.
        new RestTemplate().put(consulUrl() + "/v1/agent/service/deregister/gis-service-127.0.0.1." + NODE2.getPort(), null);
        assertThat(data("/gisservers")).doesNotContain(nodeUrl(NODE2));
        // Fires the start-up handler by hand with a null event. The node may reappear only later,
        // hence the polling below.
        autoRegisterConfig.onEvent(null);
        // Polls at most 50 times, 100 ms apart, so for about 5 seconds, stopping as soon as node 2
        // is listed again.
        for (int i = 0; i < 50 && !data("/gisservers").contains(nodeUrl(NODE2)); i++) {
            Thread.sleep(100);
        }
        assertThat(data("/gisservers")).contains(nodeUrl(NODE2));
        // with its own tag, read back from the stored column
        mockMvc.perform(get("/nodes/info").param("nodeType", "2").param("tags", "t3"))
                .andExpect(jsonPath("$.data[*].url", Matchers.hasItem(nodeUrl(NODE2))));
    }

    @Test
    void gatewayRuleIsReadAndChangedByTheRootUser() throws Exception {
        String root = login("root", "root@123");
        // The test expects ruleType 3 to select WeightedResponseTime, as the read that follows
        // checks; the list holds 3 rules. The token goes as a header on changes and as a parameter
        // on reads.
        mockMvc.perform(put("/lbrule/modify").header("ua_token", root).param("ruleType", "3")).andExpect(jsonPath("$.status").value(200));
        mockMvc.perform(get("/lbrule/get").param("ua_token", root)).andExpect(jsonPath("$.data.name").value("WeightedResponseTime"));
        mockMvc.perform(get("/lbrule/list").param("ua_token", root)).andExpect(jsonPath("$.data.length()").value(3));
        // The same change made with a non-root token is refused with 403.
        mockMvc.perform(put("/lbrule/modify").header("ua_token", login("zhangsan", "zhangsan@123")).param("ruleType", "2"))
                .andExpect(jsonPath("$.status").value(403));
    }

}
