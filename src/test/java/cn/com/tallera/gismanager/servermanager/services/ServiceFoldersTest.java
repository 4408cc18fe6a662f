/*
 * Checks service folder management across both registered nodes. A folder is created, appears in
 * the folder tree, has its alias changed on each node, and is then deleted from the nodes and from
 * the service_folder table. The second test shows that creating a folder the nodes already hold
 * keeps the nodes' own alias. The folder is then only recorded, once for each node URL.
 */
package cn.com.tallera.gismanager.servermanager.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class ServiceFoldersTest extends GisManagerTestBase {

    /**
     * Unique per test instance, because JUnit builds one instance per test method.
     */
    private final String folder = "folder" + System.nanoTime();

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void nodesRegistered() throws Exception {
        registerNodes();
    }

    @Test
    void folderIsCreatedRenamedAndDeletedOnEveryNode() throws Exception {
        String token = login("root", "root@123");
        mockMvc.perform(post("/services/folder").with(token(token)).param("name", folder).param("aliasname", "Roads"))
                .andExpect(jsonPath("$.status").value(200));
        // The new folder is expected among the children of the first entry of folders.
        mockMvc.perform(get("/services/folders"))
                .andExpect(jsonPath("$.data.folders[0].children[*].name", Matchers.hasItem(folder)));

        mockMvc.perform(put("/services/folder").with(token(token)).param("name", folder).param("aliasname", "Streets"))
                .andExpect(jsonPath("$.status").value(200));
        // The alias change is checked on each node directly, not through the manager.
        assertThat(onNode(NODE1, "/manager/folders")).contains("\"Streets\"");
        assertThat(onNode(NODE2, "/manager/folders")).contains("\"Streets\"");

        mockMvc.perform(delete("/services/folder").with(token(token)).param("name", folder)).andExpect(jsonPath("$.status").value(200));
        assertThat(onNode(NODE1, "/manager/folders") + onNode(NODE2, "/manager/folders")).doesNotContain(folder);
        assertThat(jdbcTemplate.queryForObject("select count(*) from service_folder where name = ?", Integer.class, folder)).isZero();
    }

    @Test
    void folderTheNodesHoldIsNotCreatedAgainButRecorded() throws Exception {
        // "demo" is in both nodes' settings
        mockMvc.perform(post("/services/folder").with(token(login("root", "root@123"))).param("name", "demo").param("aliasname", "other"))
                .andExpect(jsonPath("$.status").value(200));
        // Node 1 keeps its own alias for demo, and the requested alias "other" is not written to
        // it.
        assertThat(onNode(NODE1, "/manager/folders")).contains("\"示例\"").doesNotContain("\"other\"");
        // service_folder gets a demo row carrying each node's URL.
        assertThat(jdbcTemplate.queryForList("select node_url from service_folder where name = 'demo'", String.class))
                .contains(nodeUrl(NODE1), nodeUrl(NODE2));
    }

}
