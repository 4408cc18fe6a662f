/*
 * Runs geoprocessing models through /services/gpserver/runmodel as root and checks what the
 * service-publishing tools leave behind. That is the service on node 1, its service_info row, and
 * one resource with a permission row. A model is either one process object or a list under
 * "processes". process writes the JSON of one process, and both runModel overloads wrap it into a
 * request body aimed at node1. The service name is unique per test instance and goes into each
 * process's _ServerName parameter, so the SQL checks by name see only this test's rows.
 */
package cn.com.tallera.gismanager.servermanager.gp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class GeoProcessingTest extends GisManagerTestBase {

    private final String name = "gp" + System.nanoTime();

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void nodesRegistered() throws Exception {
        registerNodes();
    }

    /**
     * Builds one process by string concatenation. The toolbox id goes in as given, and the tool id
     * is the fixed KQGPToolService prefix followed by the tool name. The parameters carry this
     * test's service name and an empty alias.
     */
    private String process(String toolbox, String tool) {
        return "{\"toolboxid\":\"" + toolbox + "\",\"toolid\":\"KQGPToolService:KQGPToolService" + tool
                + "\",\"params\":{\"_ServerName\":{\"value\":\"" + name + "\"},\"_ServerAlias\":{\"value\":\"\"}}}";
    }

    private MockHttpServletRequestBuilder runModel(String toolbox, String tool) {
        return runModel(process(toolbox, tool));
    }

    /**
     * Logs in as root again for each request and sends the token. The model text is spliced in as
     * it is, so it must already be a JSON object or array holder.
     */
    private MockHttpServletRequestBuilder runModel(String model) {
        return post("/services/gpserver/runmodel").with(token(login("root", "root@123"))).contentType(MediaType.APPLICATION_JSON)
                .content("{\"nodeAliases\":\"node1\",\"model\":" + model + "}");
    }

    @Test
    void modelPublishingAServiceRecordsItsServiceResourceAndPermission() throws Exception {
        // The answer is a list of results; the first one carries the created service's name.
        mockMvc.perform(runModel("SystemToolboxs:Service publish", "CreateService"))
                .andExpect(jsonPath("$.data[0].serviceName").value(name));
        // Asking node 1 itself for the service info shows that the creation reached the node, not
        // only this server's database.
        assertThat(onNode(NODE1, "/manager/services/info?serviceName=" + name)).contains("\"aliasName\":\"" + name + "\"");
        // Exactly one service_info row ties the name to node 1's URL.
        assertThat(jdbcTemplate.queryForObject("select count(*) from service_info where name = ? and node_url = ?", Integer.class,
                name, nodeUrl(NODE1))).isOne();
        // Exactly one permission row for the service's resource has create_by 1, the creator these
        // root requests are expected to record.
        assertThat(jdbcTemplate.queryForObject("select count(*) from resource r join resource_permission p on p.resource_id = r.id "
                + "where r.service_name = ? and p.create_by = 1", Integer.class, name)).isOne();

        // Starting reports running in the response, and the stored service_status follows on the
        // next line.
        mockMvc.perform(runModel("SystemToolboxs:Service publish", "StartService")).andExpect(jsonPath("$.data[0].status").value("running"));
        assertThat(jdbcTemplate.queryForObject("select service_status from service_info where name = ?", String.class, name)).isEqualTo("running");
        // a service of the node without a record here is stopped all the same
        jdbcTemplate.update("delete from service_info where name = ?", name);
        mockMvc.perform(runModel("SystemToolboxs:Service publish", "StopService")).andExpect(jsonPath("$.data[0].status").value("stopped"));
        // A toolbox other than the service-publishing one is refused with status 400, and the
        // title names the refused toolbox.
        mockMvc.perform(runModel("Other tools", "StartService")).andExpect(jsonPath("$.status").value(400))
                .andExpect(jsonPath("$.title").value(Matchers.containsString("Other tools")));
    }

    @Test
    void modelOfSeveralProcessesRecordsTheServiceItCreates() throws Exception {
        // One model with two processes, create then start. Only a 200 status is checked on the
        // response itself.
        mockMvc.perform(runModel("{\"processes\":[" + process("SystemToolboxs:Service publish", "CreateService") + ","
                        + process("SystemToolboxs:Service publish", "StartService") + "]}"))
                .andExpect(jsonPath("$.status").value(200));
        assertThat(onNode(NODE1, "/manager/services/info?serviceName=" + name)).contains("\"aliasName\":\"" + name + "\"");
        assertThat(jdbcTemplate.queryForObject("select count(*) from resource r join resource_permission p on p.resource_id = r.id "
                + "where r.service_name = ? and p.create_by = 1", Integer.class, name)).isOne();
        // The stored status is running on node 1's row, so the second process's effect was
        // recorded as well as the first's.
        assertThat(jdbcTemplate.queryForObject("select service_status from service_info where name = ? and node_url = ?", String.class,
                name, nodeUrl(NODE1))).isEqualTo("running");
    }

}
