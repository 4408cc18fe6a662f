/*
 * Drives the tile-cache endpoints through MockMvc against two registered nodes. The first test
 * cuts a local cache on the only node that holds a map service. The second runs, queries, stops
 * and clears a distributed cache for MongoDB-backed tile services on one or both nodes. It also
 * checks that a service published by publishMap without a database store is refused a distributed
 * cache with status 400. Every test logs in itself and names its services from a name unique to
 * the test instance.
 */
package cn.com.tallera.gismanager.servermanager.services;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Setup only registers the nodes; each test obtains its own root token.
 */
class TileCacheTest extends GisManagerTestBase {

    /**
     * Unique per test instance, since JUnit builds one per test method, so services published by
     * other tests or earlier runs do not clash on the nodes.
     */
    private final String name = "tiles" + System.nanoTime();

    @BeforeEach
    void nodesRegistered() throws Exception {
        registerNodes();
    }

    @Test
    void cacheIsCutOnlyOnTheNodesHoldingTheService() throws Exception {
        String token = login("root", "root@123");
        // The map is published on node1 alone, which is why serverList below must hold node 1's
        // URL and nothing else.
        mockMvc.perform(publishMap(name, "node1").with(token(token))).andExpect(jsonPath("$.data.resourceId").isNumber());
        // With levels 0 to 1 making the 5 tiles of the comment below, the first status call
        // expects a progress of 100 × 1 / 5 = 20.
        mockMvc.perform(post("/services/cache/start").with(token(token)).param("name", name).param("type", "0")
                        .param("minLevel", "0").param("maxLevel", "1"))
                .andExpect(jsonPath("$.data.serverList", Matchers.contains(nodeUrl(NODE1))));
        // one level a status call: 1 of 5 tiles, then all
        mockMvc.perform(get("/services/cachestatus").with(token(token)).param("name", name).param("type", "0"))
                .andExpect(jsonPath("$.data[*].result.nodeName", Matchers.contains("node1")))
                .andExpect(jsonPath("$.data[0].result.progress").value(20));
        // With no further start call in between, the second status call of the same cache must
        // report it finished.
        mockMvc.perform(get("/services/cachestatus").with(token(token)).param("name", name).param("type", "0"))
                .andExpect(jsonPath("$.data[0].result.status").value("finished"));
    }

    @Test
    void distributedCacheRunsOnlyOnADatabaseStoreAndCachesAreCleared() throws Exception {
        String token = login("root", "root@123");
        // cacheMode mongodb together with tileStorageInfo gives the service a database tile store
        // on both nodes, which the distributed cache needs, as the file-store case further down
        // shows.
        mockMvc.perform(multipart("/services/createservice").with(token(token)).param("servicename", name).param("serviceType", "TileService")
                        .param("dataSourceType", "5").param("cacheMode", "mongodb").param("nodeAliases", "node1," + NODE2_ALIAS)
                        .param("tileStorageInfo", "{\"server\":\"127.0.0.1:27017\",\"database\":\"tiles\",\"connecttype\":\"MongoDB\"}"))
                .andExpect(jsonPath("$.data.resourceId").isNumber());
        // The reply echoes the requested thread count: 4 here, and 2 for the single-node service
        // later.
        mockMvc.perform(post("/services/startdistributecache").with(token(token)).param("servicename", name).param("tileType", "1")
                        .param("threadNum", "4"))
                .andExpect(jsonPath("$.data.threadnum").value(4));
        // The first task in the list must name its worker as a string.
        mockMvc.perform(get("/services/tasklist").with(token(token))).andExpect(jsonPath("$.data[0].worker").isString());
        // Queried after start and before stop, so the progress reflects a running task.
        mockMvc.perform(get("/services/querydistributecacheprogress").with(token(token)).param("servicename", name).param("tileType", "1"))
                .andExpect(jsonPath("$.data.finishedTiles").value(1));
        mockMvc.perform(post("/services/stopdistributecache").with(token(token)).param("servicename", name).param("tileType", "1"))
                .andExpect(jsonPath("$.data.status").value("stopped"));

        // clearing goes to one node of the service (load balanced); the service is on both
        mockMvc.perform(post("/services/cache/start").with(token(token)).param("name", name).param("type", "0"));
        // Matchers.contains(0) allows exactly one entry, consistent with clearing reaching only
        // one of the service's nodes.
        mockMvc.perform(post("/services/startClearCache").with(token(token)).param("servicename", name).param("clearRasterTile", "true"))
                .andExpect(jsonPath("$.data.cleared", Matchers.contains(0)));
        // hasItem rather than contains, since only the node that was cleared need report "none".
        mockMvc.perform(get("/services/cachestatus").with(token(token)).param("name", name).param("type", "0"))
                .andExpect(jsonPath("$.data[*].result.status", Matchers.hasItem("none")));

        // The "f" suffix names a second service, published by publishMap on both nodes without a
        // database store.
        String fileStore = name + "f";
        mockMvc.perform(publishMap(fileStore, "node1," + NODE2_ALIAS).with(token(token)));
        mockMvc.perform(post("/services/startdistributecache").with(token(token)).param("servicename", fileStore).param("tileType", "1"))
                .andExpect(jsonPath("$.status").value(400));

        // a service that one node of two holds is reached on that node
        String single = name + "n2";
        mockMvc.perform(multipart("/services/createservice").with(token(token)).param("servicename", single).param("serviceType", "TileService")
                        .param("dataSourceType", "5").param("cacheMode", "mongodb").param("nodeAliases", NODE2_ALIAS)
                        .param("tileStorageInfo", "{\"server\":\"127.0.0.1:27017\",\"database\":\"tiles\",\"connecttype\":\"MongoDB\"}"))
                .andExpect(jsonPath("$.data.resourceId").isNumber());
        // Held only by NODE2_ALIAS, the service still accepts the start and echoes its own thread
        // count of 2.
        mockMvc.perform(post("/services/startdistributecache").with(token(token)).param("servicename", single).param("tileType", "1")
                        .param("threadNum", "2"))
                .andExpect(jsonPath("$.data.threadnum").value(2));
        mockMvc.perform(get("/services/querydistributecacheprogress").with(token(token)).param("servicename", single).param("tileType", "1"))
                .andExpect(jsonPath("$.data.finishedTiles").value(1));
        // Clearing twice in a row must succeed both times, so clearing an MVT cache that is
        // already cleared is no error.
        for (int i = 0; i < 2; i++) {
            mockMvc.perform(post("/services/startClearCache").with(token(token)).param("servicename", single).param("clearMVTTile", "true"))
                    .andExpect(jsonPath("$.status").value(200));
        }
    }

}
