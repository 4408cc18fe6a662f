/*
 * Checks the resource registry endpoints against the same table: registration by name through
 * save/ex, lookup by service name and by id, and filtered reads and deletes. It also checks
 * paging, the kqResource form routes and the MongoDB settings saved per service. Each test uses a
 * name with a nanosecond suffix, so rows from other runs do not match the filters.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;


import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ResourceRegistryTest extends GisManagerTestBase {

    private final String name = "roads-" + System.nanoTime();

    /**
     * Posts a JSON body with serviceInfo as the string "{}" and answers the data field as the
     * row's integer id; the name is concatenated raw, which works here because the names hold no
     * quotes.
     */
    private int saveEx(String serviceName, String serviceType) throws Exception {
        return answer(post("/v1/resource/save/ex").contentType(MediaType.APPLICATION_JSON)
                .content("{\"serviceName\":\"" + serviceName + "\",\"serviceType\":\"" + serviceType + "\",\"serviceInfo\":\"{}\"}"))
                .getIntValue("data");
    }

    @Test
    void resourceIsRegisteredOnceAndFoundByName() throws Exception {
        // A second save/ex with the same name answers the first id instead of adding a row.
        int id = saveEx(name, "MapService");
        // a second registration of the same name gives the same row
        org.assertj.core.api.Assertions.assertThat(saveEx(name, "MapService")).isEqualTo(id);
        // The same row is reachable by name here and by id through /v1/kqResource below.
        mockMvc.perform(get("/v1/resource/getbyservicename/" + name))
                .andExpect(jsonPath("$.data.id").value(id))
                .andExpect(jsonPath("$.data.serviceType").value("MapService"));
        mockMvc.perform(get("/v1/kqResource/" + id)).andExpect(jsonPath("$.data.serviceName").value(name));
    }

    @Test
    void databaseResourceIsNotFoundAsAService() throws Exception {
        // A row of type SelfManagementDb is stored, but lookup by service name returns no data for
        // it.
        saveEx(name + "-db", "SelfManagementDb");
        mockMvc.perform(get("/v1/resource/getbyservicename/" + name + "-db")).andExpect(jsonPath("$.data").doesNotExist());
    }

    @Test
    void genericEndpointsEditAndFilterRows() throws Exception {
        // The plain save answers true rather than an id, so the row is found again through the
        // filter.
        mockMvc.perform(post("/v1/resource/save").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"serviceName\":\"" + name + "\",\"serviceType\":\"DataService\"}"))
                .andExpect(jsonPath("$.data").value(true));
        // the filter is matched on the column of each field
        mockMvc.perform(post("/v1/resource/get/1/10").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"serviceName\":\"" + name + "\",\"serviceType\":\"DataService\"}"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.records[0].serviceName").value(name));
        // Deleting by a name-only filter removes the row, and a later get by the same filter gives
        // an empty array.
        mockMvc.perform(post("/v1/resource/deletebyfilter").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"serviceName\":\"" + name + "\"}"))
                .andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(post("/v1/resource/get").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"serviceName\":\"" + name + "\"}"))
                .andExpect(jsonPath("$.data.length()").value(0));
    }

    @Test
    void rowsAreReadPagedAndDeletedByTheirIntegerKeys() throws Exception {
        // getbyids takes a comma-separated list in the path, such as "5,6".
        int first = saveEx(name, "MapService");
        int second = saveEx(name + "b", "MapService");
        mockMvc.perform(get("/v1/resource/getbyids/" + first + "," + second))
                .andExpect(jsonPath("$.data[*].serviceName", Matchers.containsInAnyOrder(name, name + "b")));
        // A name filter of name + "b" with pageSize 1 returns only the second row.
        mockMvc.perform(post("/v1/resource/listpage").param("pageNum", "1").param("pageSize", "1").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"serviceName\":\"" + name + "b\"}"))
                .andExpect(jsonPath("$.data.records[0].id").value(second));
        mockMvc.perform(get("/v1/resource/deletebyids/" + first + "," + second)).andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(get("/v1/resource/getbyids/" + first + "," + second)).andExpect(jsonPath("$.data.length()").value(0));

        // The form route stores serviceInfo as a string, and reading by id gives back exactly
        // {"layers":2}.
        int saved = answer(post("/v1/kqResource/save").param("serviceName", name).param("serviceType", "MapService")
                .param("serviceInfo", "{\"layers\":2}")).getIntValue("data");
        mockMvc.perform(get("/v1/kqResource/" + saved)).andExpect(jsonPath("$.data.serviceInfo").value("{\"layers\":2}"));
    }

    @Test
    void mongodbSettingsOfAServiceAreFoundByItsName() throws Exception {
        // Settings are saved under serverName and read back by that name in the path.
        mockMvc.perform(post("/mongodb/config/save").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"serverName\":\"" + name + "\",\"storeType\":\"mongodb\",\"uri\":\"mongodb://127.0.0.1:27017\",\"dbName\":\"tiles\"}"))
                .andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(get("/mongodb/config/" + name))
                .andExpect(jsonPath("$.data.uri").value("mongodb://127.0.0.1:27017"))
                .andExpect(jsonPath("$.data.dbName").value("tiles"));
    }

}
