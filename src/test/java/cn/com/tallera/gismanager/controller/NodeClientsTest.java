/*
 * Drives endpoints that either fan a request out to every registered GIS node or route it to one
 * node through the load balancer. Both nodes are force-registered before each test, so each test
 * sees node 1 and node 2 whatever ran before it. Fan-out answers are read per node URL under
 * data.actionStatus. Load-balanced answers are told apart by repeating the call and looking at
 * which node-specific result came back.
 */
package cn.com.tallera.gismanager.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.service.ServiceTypeService;


import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class NodeClientsTest extends GisManagerTestBase {

    @Autowired
    ServiceTypeService serviceTypeService;

    /**
     * isForceReg=true lets the registration through even when the alias is already taken by an
     * earlier test; the results are not checked here.
     */
    @BeforeEach
    void nodesRegistered() throws Exception {
        mockMvc.perform(register(NODE1, "node1").param("isForceReg", "true"));
        mockMvc.perform(register(NODE2, "node2-" + NODE2.getPort()).param("isForceReg", "true"));
    }

    @Test
    void eachNodeAnswersItsOwnVersion() throws Exception {
        mockMvc.perform(get("/getKqgisServerVersion"))
                .andExpect(jsonPath("$.data.actionStatus['" + nodeUrl(NODE1) + "'].result.version").value("11.0.1.1001"))
                .andExpect(jsonPath("$.data.actionStatus['" + nodeUrl(NODE2) + "'].result.version").value("11.0.2.2002"));
    }

    @Test
    void serviceTypesComeFromTheNodesThroughTheLoadBalancer() throws Exception {
        Set<Integer> answers = new HashSet<>();
        // Ten calls give both nodes a chance to be picked. The array size tells which node
        // answered, 6 or 3, so a set holding both sizes shows that both nodes were used.
        for (int i = 0; i < 10; i++) {
            answers.add(answer(get("/services/types")).getJSONArray("data").size());
        }
        // node 1 supports six types, node 2 three
        assertThat(answers).containsExactlyInAnyOrder(6, 3);
    }

    @Test
    void routingTagOfOneRequestDoesNotReachTheNext() throws Exception {
        // the metadata of a service no node holds tags the request with its name for the load balancer
        assertThatThrownBy(() -> mockMvc.perform(get("/services/nosuch/matedata").param("serviceType", "MapService")))
                .hasMessageContaining("服务节点[nosuch]未找到元信息");
        // If the service name tag from the failed call were still on the thread, this call would
        // be routed as for nosuch; a non-empty answer shows the tag did not carry over.
        mockMvc.perform(get("/services/types")).andExpect(jsonPath("$.data").isNotEmpty());
    }

    @Test
    void storedServiceTypesAreSeededFromANode() throws Exception {
        // The service call comes first so that /servicetype is read only after the stored service
        // types have been set up.
        serviceTypeService.getUserServiceType();
        mockMvc.perform(get("/servicetype"))
                .andExpect(jsonPath("$.data[?(@.name == 'MapService')]").isNotEmpty())
                .andExpect(jsonPath("$.data[?(@.name == 'dataflow')].alias").value("数据流服务"));
    }

}
