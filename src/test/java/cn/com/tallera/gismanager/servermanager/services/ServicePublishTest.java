/*
 * Tests publishing and managing services against two registered stub nodes. The checks read the
 * node lists the manager reports, the nodes' own service lists, and the database tables. Most
 * tests publish a map service under a nanoTime-based name through publishMap. They then enable,
 * disable, delete, list, edit, migrate or count it. Other tests publish data-source, aggregation
 * and GeoJSON services, check that a publish without a valid token deploys nothing, and probe a
 * MongoDB tile store against an in-memory server. Most assertions rely on the nodes helper, which
 * reads the URLs of the nodes holding the service in a given state.
 */
package cn.com.tallera.gismanager.servermanager.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import com.alibaba.fastjson.JSONArray;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

class ServicePublishTest extends GisManagerTestBase {

    /**
     * Unique per test instance, so services left by other tests or runs do not clash with it.
     */
    private final String name = "city" + System.nanoTime();

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void nodesRegistered() throws Exception {
        registerNodes();
    }

    /**
     * Returns the URLs of the nodes that hold this service in the named state. The tests pass
     * "stopped", "started" or "all".
     */
    private JSONArray nodes(String which) throws Exception {
        return answer(get("/services/" + name + "/nodes/" + which)).getJSONArray("data");
    }

    /**
     * Publishes a map service under this test's name to the comma-separated node aliases given.
     */
    private MockMultipartHttpServletRequestBuilder publish(String nodeAliases) {
        return publishMap(name, nodeAliases);
    }

    @Test
    void mapServiceIsPublishedStartedStoppedAndDeletedOnBothNodes() throws Exception {
        String token = login("root", "root@123");
        // Publishes to node1 and to node 2's alias with one tag. The resourceId is kept so the
        // permission and tag rows can be counted after deletion. A new service starts out stopped
        // on both nodes.
        int resourceId = answer(publish("node1," + NODE2_ALIAS).with(token(token)).param("serviceTags", "road"))
                .getJSONObject("data").getIntValue("resourceId");
        assertThat(nodes("stopped")).contains(nodeUrl(NODE1), nodeUrl(NODE2));

        mockMvc.perform(post("/services/enable").with(token(token)).param("serviceName", name))
                .andExpect(jsonPath("$.status").value(200));
        assertThat(nodes("started")).contains(nodeUrl(NODE1), nodeUrl(NODE2));
        // no node holds it stopped
        mockMvc.perform(post("/services/ops/start").with(token(token)).param("serviceName", name))
                .andExpect(jsonPath("$.status").value(1003));
        mockMvc.perform(post("/services/disable").with(token(token)).param("serviceName", name))
                .andExpect(jsonPath("$.status").value(200));
        assertThat(nodes("stopped")).contains(nodeUrl(NODE1), nodeUrl(NODE2));

        // Deletion removes the service from every node and drops its resource record. Both counts
        // below are summed, so a single isZero check covers the permission rows and the tag rows.
        mockMvc.perform(post("/services/ops/delete").with(token(token)).param("serviceName", name))
                .andExpect(jsonPath("$.status").value(200));
        assertThat(nodes("all")).isEmpty();
        mockMvc.perform(get("/v1/resource/getbyservicename/" + name)).andExpect(jsonPath("$.data").doesNotExist());
        assertThat(jdbcTemplate.queryForObject("select count(*) from resource_permission where resource_id = ?", Integer.class, resourceId)
                + jdbcTemplate.queryForObject("select count(*) from resource_tag where service_id = ?", Integer.class, resourceId)).isZero();
    }

    @Test
    void publishWithoutAValidTokenDeploysNothing() throws Exception {
        // An unknown token gets 401 and a missing token gets 1001. In either case no node holds
        // the service afterwards.
        mockMvc.perform(publish("node1").with(token("not-a-token"))).andExpect(jsonPath("$.status").value(401));
        mockMvc.perform(publish("node1")).andExpect(jsonPath("$.status").value(1001));
        assertThat(nodes("all")).isEmpty();
    }

    @Test
    void catalogueShowsEachCallerItsPermissions() throws Exception {
        String owner = login("zhangsan", "zhangsan@123");
        // zhangsan publishes, and so owns, this service.
        mockMvc.perform(publish("node1").with(token(owner))).andExpect(jsonPath("$.data.resourceId").isNumber());
        String entry = "$.data[?(@.name == '" + name + "')]";
        // An anonymous caller sees have false and edit "0", while the owner and root both see have
        // true. The filter yields a list, hence contains.
        mockMvc.perform(get("/services/listByToken"))
                .andExpect(jsonPath(entry + ".have", Matchers.contains(false)))
                .andExpect(jsonPath(entry + ".permissionDetails.edit", Matchers.contains("0")));
        mockMvc.perform(get("/services/listByToken").with(token(owner))).andExpect(jsonPath(entry + ".have", Matchers.contains(true)));
        mockMvc.perform(get("/services/listByToken").with(token(login("root", "root@123"))))
                .andExpect(jsonPath(entry + ".have", Matchers.contains(true)));
    }

    @Test
    void dataSourceAndGroupServicesAreCreatedOnTheNode() throws Exception {
        String token = login("root", "root@123");
        // A data-source service of dataSourceType 2 with one layer, sent to node1 only.
        // containsExactly checks that it is stopped there and held nowhere else.
        mockMvc.perform(multipart("/services/createservice").with(token(token)).param("servicename", name).param("serviceType", "DataService")
                        .param("dataSourceType", "2").param("layers", "[{\"name\":\"lakes\"}]").param("nodeAliases", "node1"))
                .andExpect(jsonPath("$.data.resourceId").isNumber());
        assertThat(nodes("stopped")).containsExactly(nodeUrl(NODE1));

        String group = name + "g";
        // An AggrService is created as a group on node 1 and recorded with that service type.
        mockMvc.perform(multipart("/services/createservice").with(token(token)).param("servicename", group).param("serviceType", "AggrService")
                        .param("nodeAliases", "node1"))
                .andExpect(jsonPath("$.status").value(200));
        assertThat(onNode(NODE1, "/manager/aggrservices")).contains(group);
        mockMvc.perform(get("/v1/resource/getbyservicename/" + group)).andExpect(jsonPath("$.data.serviceType").value("AggrService"));
    }

    private MockMultipartHttpServletRequestBuilder publishGeoJson(String nameParameter, String geojson) {
        // Builds a one-point feature collection whose name equals the service name. nameParameter
        // lets a test send that name as either servicename or name.
        return (MockMultipartHttpServletRequestBuilder) multipart("/services/createservice").param(nameParameter, geojson).param("dataSourceType", "4")
                .param("geojsonStr", "{\"type\":\"FeatureCollection\",\"name\":\"" + geojson + "\",\"features\":[{\"type\":\"Feature\","
                        + "\"properties\":{\"n\":1},\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]}}]}");
    }

    @Test
    void geoJsonIsImportedIntoTheCustodyDatabaseAndPublished() throws Exception {
        String token = login("root", "root@123");
        // The modulo keeps the name to at most eleven characters: "gj" followed by at most nine
        // digits.
        String geojson = "gj" + System.nanoTime() % 1_000_000_000L;
        // custodyDatabase is called before the publish that imports the GeoJSON.
        custodyDatabase();
        mockMvc.perform(publishGeoJson("servicename", geojson).with(token(token))).andExpect(jsonPath("$.data.resourceId").isNumber());
        // The imported data is published on node 1 under the GeoJSON name.
        assertThat(onNode(NODE1, "/manager/services")).contains("\"" + geojson + "\"");
        // the name given as name alone
        mockMvc.perform(publishGeoJson("name", geojson + "n").with(token(token))).andExpect(jsonPath("$.data.resourceId").isNumber());
    }

    @Test
    void publishedServiceIsListedEditedAndMigrated() throws Exception {
        String token = login("root", "root@123");
        mockMvc.perform(publish("node1").with(token(token)))
                .andExpect(jsonPath("$.data.resourceId").isNumber());
        // The filter must find the new service among the MapService entries.
        mockMvc.perform(get("/services").param("servicetype", "MapService"))
                .andExpect(jsonPath("$.data[?(@.name == '" + name + "')]").isNotEmpty());
        mockMvc.perform(get("/services/" + name + "/is-exist")).andExpect(jsonPath("$.data").value(true));
        // all types, when none is named
        mockMvc.perform(get("/services/getServicesByFilter").param("serviceType", "")).andExpect(jsonPath("$.status").value(200));

        // The props edit answers in code rather than status. The aliasname sent comes back below
        // as aliasName.
        mockMvc.perform(post("/services/" + name + "/props").header("ua_token", token).param("aliasname", "new city").param("description", "edited"))
                .andExpect(jsonPath("$.code").value(200));
        mockMvc.perform(get("/services/" + name + "/props")).andExpect(jsonPath("$.data.aliasName").value("new city"));

        // Migrating with node 2's alias adds node 2, while node 1 keeps the service.
        mockMvc.perform(post("/services/createservice/name").with(token(token))
                        .param("serviceName", name).param("nodeAliases", NODE2_ALIAS))
                .andExpect(jsonPath("$.status").value(200));
        assertThat(nodes("all")).contains(nodeUrl(NODE1), nodeUrl(NODE2));
    }

    @Test
    void publishedServiceIsViewedAndCounted() throws Exception {
        String token = login("root", "root@123");
        mockMvc.perform(publish("node1").with(token(token)))
                .andExpect(jsonPath("$.data.resourceId").isNumber());
        // Each hits call adds one, so the two calls return 1 and then 2. queryserviceinfo reports
        // that 2 somewhere in its answer, which is why the deep-scan path is used.
        mockMvc.perform(post("/services/hits").param("serviceName", name)).andExpect(jsonPath("$.data.serviceHits").value(1));
        mockMvc.perform(post("/services/hits").param("serviceName", name)).andExpect(jsonPath("$.data.serviceHits").value(2));
        mockMvc.perform(get("/services/queryserviceinfo").header("ua_token", token).param("servicename", name))
                .andExpect(jsonPath("$..serviceHits", Matchers.hasItem(2)));
    }

    @Test
    void mongodbTileStoreIsReachedOnlyWhereOneAnswers() throws Exception {
        // An in-memory MongoDB server gives the connect test a live store on a local port that the
        // server chooses.
        MongoServer mongo = new MongoServer(new MemoryBackend());
        InetSocketAddress address = mongo.bind();
        try {
            mockMvc.perform(get("/services/mongodb/connect-test").param("uri", "127.0.0.1:" + address.getPort()).param("dbName", "tiles"))
                    .andExpect(jsonPath("$.status").value(200));
        } finally {
            // The server is shut down in finally, so it stops even if the check fails. After that
            // the same port no longer answers, and the next call gets 400.
            mongo.shutdownNow();
        }
        mockMvc.perform(get("/services/mongodb/connect-test").param("uri", "127.0.0.1:" + address.getPort()).param("dbName", "tiles"))
                .andExpect(jsonPath("$.status").value(400));
        // the port is required
        mockMvc.perform(get("/services/mongodb/connect-test").param("uri", "127.0.0.1").param("dbName", "tiles"))
                .andExpect(jsonPath("$.status").value(400));
    }

}
