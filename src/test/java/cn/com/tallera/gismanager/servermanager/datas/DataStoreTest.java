/*
 * Drives the data-catalogue store endpoints over MockMvc, each test working inside its own
 * category folder made before it runs. The setup registers the node, logs in as root and creates
 * the folder. Most later requests carry the token and address that category, except where a test
 * checks what happens without the token. The two selfManaged helpers register a PostgreSQL entry
 * through the /datas form and read its row back. The tests take the row's id, resourceId and
 * dataCategoryId to check the linked resource, list pages, and rename or delete the entry.
 */
package cn.com.tallera.gismanager.servermanager.datas;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import com.alibaba.fastjson.JSONObject;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Stores of the data catalogue: type dictionaries, connection test, self-managed and custody databases, their
 * listing, renaming and deletion under a category.
 */
class DataStoreTest extends GisManagerTestBase {

    /**
     * The nanosecond suffix keeps the name unique, and JUnit makes a new instance for each test by
     * default, so every test gets a different category.
     */
    private final String category = "store" + System.nanoTime();

    private String token;

    /**
     * Runs before each test; the folder must exist before any entry is posted under "/datas/" +
     * category, and the token is what the guarded calls below send.
     */
    @BeforeEach
    void nodeAndCategory() throws Exception {
        mockMvc.perform(register(NODE1, "node1").param("isForceReg", "true"));
        token = login("root", "root@123");
        mockMvc.perform(post("/datas/{path}", "%2F").param("operate", "folder").param("typeName", category))
                .andExpect(jsonPath("$.data").value(true));
    }

    /**
     * Registers a self-managed PostgreSQL database under the category through the /datas form; answers its row.
     */
    private JSONObject selfManaged(String name) throws Exception {
        // Fails the calling test at once if registration does not answer 200, so a later null row
        // is never the first sign of trouble.
        mockMvc.perform(selfManaged(name, "127.0.0.1:5432")).andExpect(jsonPath("$.status").value(200));
        return answer(get("/datas/" + category + "/" + name).with(token(token))).getJSONObject("data");
    }

    /**
     * The server is a parameter so that callers can point the same form at port 1, where nothing
     * answers, to force the connection error; the database takes the entry's name.
     */
    private MockHttpServletRequestBuilder selfManaged(String name, String server) {
        return post("/datas/" + category).with(token(token)).param("operate", "data").param("datastoreTypeId", "1")
                .param("name", name).param("dbTypeId", "10").param("server", server).param("database", name)
                .param("user", "postgres").param("password", "pw");
    }

    @Test
    void typeDictionariesAreListed() throws Exception {
        // The three dictionaries feed the form: dbTypeId 10 is the type whose fields, checked
        // third, are exactly those selfManaged sends.
        mockMvc.perform(get("/datastore/types")).andExpect(jsonPath("$.data[?(@.id == 2)].name").value("托管数据库"));
        mockMvc.perform(get("/datastore/databases").param("sqlType", "2")).andExpect(jsonPath("$.data[*].type", Matchers.hasItem("PostgreSQL")));
        mockMvc.perform(get("/datastore/database/fields").param("dbTypeId", "10"))
                .andExpect(jsonPath("$.data", Matchers.hasItems("server", "database", "user", "password")));
    }

    @Test
    void connectionTestReachesOnlyAServerThatAnswers() throws Exception {
        // Port 5432 answers and gives true; both routes are tried without a password.
        mockMvc.perform(get("/datastore/data/checkDbStatus").param("dbTypeId", "10").param("server", "127.0.0.1:5432")
                .param("database", "gis").param("user", "postgres")).andExpect(jsonPath("$.data").value(true));
        // The same check through /datas with operate=checkDbStatus, aimed at port 1, gives false
        // rather than an error.
        mockMvc.perform(get("/datas").param("operate", "checkDbStatus").param("dbTypeId", "10").param("server", "127.0.0.1:1")
                .param("database", "gis").param("user", "postgres")).andExpect(jsonPath("$.data").value(false));
    }

    @Test
    void selfManagedDatabaseIsRegisteredAsAResourceOfItsCategory() throws Exception {
        // For a category with id 7, the resource would be looked up as "7-roads"; its id must
        // match the row's resourceId.
        JSONObject row = selfManaged("roads");
        // the resource is named after the category of the path
        mockMvc.perform(post("/v1/resource/get").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"serviceName\":\"" + row.getIntValue("dataCategoryId") + "-roads\"}"))
                .andExpect(jsonPath("$.data[0].id").value(row.getIntValue("resourceId")));
        // a database of the same name in another category: the name is taken
        mockMvc.perform(post("/v1/resource/save/ex").contentType(MediaType.APPLICATION_JSON)
                .content("{\"serviceName\":\"1-roads\",\"serviceType\":\"SelfManagementDb\"}"));
        // After a resource "1-roads" exists in category 1, is-exist reports the name roads as
        // taken.
        mockMvc.perform(get("/datastore/data/is-exist").param("name", "roads")).andExpect(jsonPath("$.data").value(true));
        // Registering through the direct endpoint with port 1 fails on the connection, with the
        // title the form route also gives.
        mockMvc.perform(post("/datastore/data/self-management-db/register").with(token(token))
                        .param("dataCategoryId", row.getString("dataCategoryId")).param("name", "rails").param("dbTypeId", "10")
                        .param("server", "127.0.0.1:1").param("database", "rails").param("user", "postgres"))
                .andExpect(jsonPath("$.title").value("数据库连接异常！"));
    }

    @Test
    void refusedEntryLeavesNothingInTheWayOfItsRetry() throws Exception {
        // The refused attempt must leave no row or resource behind; otherwise the retry below
        // would not answer 200.
        mockMvc.perform(selfManaged("rails", "127.0.0.1:1")).andExpect(jsonPath("$.title").value("数据库连接异常！"));
        selfManaged("rails");
    }

    @Test
    void onlyOneCustodyDatabaseIsKept() throws Exception {
        // After one custody database is in place, a second registration is refused with the title,
        // and the listing below still shows the first one.
        custodyDatabase();
        mockMvc.perform(post("/datastore/data/custody-db/register").param("dbTypeId", "10").param("server", "127.0.0.1:5432")
                .param("database", "custody").param("user", "postgres")).andExpect(jsonPath("$.title").value("请勿重复创建托管数据库！"));
        mockMvc.perform(get("/datastore/custody-db/datas")).andExpect(jsonPath("$.data.name").value("托管数据库"))
                .andExpect(jsonPath("$.data.database").value("custody"));
    }

    @Test
    void entriesAreListedPageByPageToWhoMaySearchThem() throws Exception {
        // The category id is read from the row because the /datastore/{id} route below takes an
        // id, not the folder name.
        String categoryId = selfManaged("first").getString("dataCategoryId");
        selfManaged("second");
        // Two entries with pageSize 1: page 2 holds "first", so the listing puts "second" ahead of
        // it, and total still counts both.
        mockMvc.perform(get("/datas/" + category).with(token(token)).param("operate", "data").param("pageNum", "2").param("pageSize", "1"))
                .andExpect(jsonPath("$.data.total").value(2)).andExpect(jsonPath("$.data.records[0].name").value("first"));
        // Without the token the same listing reports total 0.
        mockMvc.perform(get("/datas/" + category).param("operate", "data")).andExpect(jsonPath("$.data.total").value(0));
        // past the last page: an empty page
        mockMvc.perform(get("/datastore/" + categoryId).with(token(token)).param("pageNum", "3").param("pageSize", "1"))
                .andExpect(jsonPath("$.data.content").isArray()).andExpect(jsonPath("$.data.content").isEmpty());
        // A page far past the end still answers an empty content array, not an error.
        mockMvc.perform(get("/datastore/all-folder-datas").with(token(token)).param("pageNum", "1000000"))
                .andExpect(jsonPath("$.data.content").isArray()).andExpect(jsonPath("$.data.content").isEmpty());
    }

    @Test
    void entryIsRenamedDescribedAndDeletedByWhoMayEditIt() throws Exception {
        JSONObject row = selfManaged("parcels");
        String id = row.getString("id");
        String resourceId = row.getString("resourceId");
        // a new description alone leaves the resource's name
        mockMvc.perform(put("/datastore/data").with(token(token)).param("id", id).param("resourceId", resourceId).param("description", "land"))
                .andExpect(jsonPath("$.data").value(true));
        // The resource keeps the name "<dataCategoryId>-parcels" after a description-only update.
        mockMvc.perform(post("/v1/resource/get").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"serviceName\":\"" + row.getIntValue("dataCategoryId") + "-parcels\"}"))
                .andExpect(jsonPath("$.data[0].id").value(row.getIntValue("resourceId")));
        // Renames through /datas: dataName picks the entry and name gives its new name.
        mockMvc.perform(put("/datas/" + category).with(token(token)).param("operate", "data").param("dataName", "parcels").param("name", "lots"))
                .andExpect(jsonPath("$.data").value(true));
        // Read under the new name, the description set earlier survives the rename.
        mockMvc.perform(get("/datas/" + category + "/lots").with(token(token))).andExpect(jsonPath("$.data.description").value("land"));

        // Without the token the delete is refused with a title, and the entry stays.
        mockMvc.perform(delete("/datastore/data").param("id", id).param("resourceId", resourceId)).andExpect(jsonPath("$.title").value("无权限！"));
        mockMvc.perform(delete("/datastore/data").with(token(token)).param("id", id).param("resourceId", resourceId))
                .andExpect(jsonPath("$.data").value(true));
        // After the authorised delete, the category lists no entries.
        mockMvc.perform(get("/datas/" + category).with(token(token)).param("operate", "data")).andExpect(jsonPath("$.data.total").value(0));
    }

}
