/*
 * Runs the manager with Consul switched off and checks that the lite auto-registration endpoint
 * registers the single node together with its services. Once that call succeeds, the node list,
 * the nodes of world and the version fan-out all name that one node.
 */
package cn.com.tallera.gismanager.servermanager.cluster;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Lite mode: no Consul, the single node at 127.0.0.1:8699 (node 1).
 */
class LiteModeTest extends GisManagerTestBase {

    /**
     * Setting spring.cloud.consul.enabled before the context starts gives this class its own
     * application context, separate from the one the Consul-backed tests share.
     */
    @DynamicPropertySource
    static void liteMode(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.consul.enabled", () -> "false");
    }

    @Test
    void liteNodeRegistersItselfWithItsServices() throws Exception {
        // Must come first: the reads below depend on the node that this call registers. Only a
        // root token is sent.
        mockMvc.perform(get("/services/nodes/lite/autoregister").header("ua_token", login("root", "root@123")))
                .andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(get("/nodes/info").param("nodeType", "2"))
                .andExpect(jsonPath("$.data[0].url").value("http://127.0.0.1:8699"))
                .andExpect(jsonPath("$.data[0].serviceAlias").value("localhost"));
        mockMvc.perform(get("/services/world/nodes/all")).andExpect(jsonPath("$.data", Matchers.contains("http://127.0.0.1:8699")));
        mockMvc.perform(get("/getKqgisServerVersion"))
                .andExpect(jsonPath("$.data.actionStatus['http://127.0.0.1:8699'].result.version").value("11.0.1.1001"));
    }

}
