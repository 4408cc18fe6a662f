/*
 * Each test force-registers node 1, logs in as root and prepares the custody database. It then
 * works on data named with a fresh nanoTime suffix, so its dataset names do not clash with those
 * of other tests. The helpers chain the way the pages do: upload sends the file to the node, and
 * startImport starts an import task from the returned filePath. importStatus then polls that task,
 * and a PUT to /datastore/data/upload records the entry. imported runs the whole chain and returns
 * the uuid that the dataset, feature and index calls take.
 */
package cn.com.tallera.gismanager.servermanager.datas;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Files uploaded to a node and imported into the custody database, then their datasets, features and indexes, as
 * the data catalogue's pages call them.
 */
class CustodyDataTest extends GisManagerTestBase {

    /**
     * Category segment of the /datas paths, under which the imported entries are looked up.
     */
    private static final String DEFAULT_CATEGORY = "默认分类";

    /**
     * The nanoTime suffix gives each test instance its own name, so datasets left in the database
     * by other tests are not hit.
     */
    private final String name = "water" + System.nanoTime();

    /**
     * Root's token, taken fresh before each test and sent on the calls that check permissions.
     */
    private String token;

    @BeforeEach
    void custodyDatabaseOnNode1() throws Exception {
        // Forced, so node1 registers again even when an earlier test or class already holds the
        // alias.
        mockMvc.perform(register(NODE1, "node1").param("isForceReg", "true"));
        token = login("root", "root@123");
        custodyDatabase();
    }

    /**
     * Two Point features, West then Tai, each with name and area properties. The tests rely on
     * this order for the feature ids 1 and 2 and for the field list name, area.
     */
    private static byte[] geojson(String dataset) {
        return ("{\"type\":\"FeatureCollection\",\"name\":\"" + dataset + "\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"West\",\"area\":6.4},\"geometry\":{\"type\":\"Point\",\"coordinates\":[120.1,30.2]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Tai\",\"area\":2250.0},\"geometry\":{\"type\":\"Point\",\"coordinates\":[120.2,31.2]}}]}")
                .getBytes(UTF_8);
    }

    /**
     * Sends one chunk: chunks is the total count and chunk the zero-based index. The answer's data
     * carries filePath only once the last chunk has arrived.
     */
    private JSONObject upload(String fileName, byte[] content, int chunks, int chunk) throws Exception {
        return answer(multipart("/datastore/data/upload").file(new MockMultipartFile("file", fileName, "application/octet-stream", content))
                .param("nodeAlias", "node1").param("name", fileName).param("origSize", "1")
                .param("chunks", String.valueOf(chunks)).param("chunk", String.valueOf(chunk)));
    }

    /**
     * Starts importing an uploaded file into the custody database under the default category; answers the task id.
     */
    private String startImport(JSONObject file, String entry) throws Exception {
        // The node alias and category id 1 are fixed. The task id returned here is what
        // importStatus polls.
        return answer(post("/datastore/data/startUpload").with(token(token)).param("destDir", file.getString("filePath"))
                .param("nodeAlias", "node1").param("dataCategoryId", "1").param("name", entry)).getJSONObject("data").getString("taskId");
    }

    private JSONObject importStatus(String taskId) throws Exception {
        // status 0 means the task is still running and 1 that it has finished, as the waits and
        // assertions in this class treat it.
        return answer(get("/datastore/data/query-status").param("nodeAlias", "node1").param("taskId", taskId)).getJSONObject("data");
    }

    /**
     * Uploads a GeoJSON file holding the dataset, imports it and records it in the default category, as the
     * import page does; answers the entry's uuid.
     */
    private String imported(String dataset) throws Exception {
        JSONObject file = upload(dataset + ".geojson", geojson(dataset), 1, 0).getJSONObject("data");
        String taskId = startImport(file, dataset);
        // Waits with no time limit, unlike the catalogue test, which gives up after 15 seconds.
        while (importStatus(taskId).getIntValue("status") == 0) {
            Thread.sleep(100);
        }
        // Records the imported file as an entry in category 1, which is the step the import page
        // takes once the task ends.
        mockMvc.perform(put("/datastore/data/upload").with(token(token)).param("fileUuid", file.getString("uuid"))
                .param("dataCategoryId", "1").param("name", dataset).param("filepath", file.getString("filePath")))
                .andExpect(jsonPath("$.status").value(200));
        return file.getString("uuid");
    }

    @Test
    void fileIsUploadedInChunksAndOnlyAsZipOrGeoJson() throws Exception {
        // Splits the bytes at offset 100 into two chunks: after the first the answer has no
        // filePath yet, and after the second the file sits under upload/. A .shp name is refused
        // whatever its content.
        byte[] zip = geojson(name);
        assertThat(upload(name + ".zip", Arrays.copyOfRange(zip, 0, 100), 2, 0).getJSONObject("data")).doesNotContainKey("filePath");
        assertThat(upload(name + ".zip", Arrays.copyOfRange(zip, 100, zip.length), 2, 1).getJSONObject("data").getString("filePath"))
                .startsWith("upload/");
        assertThat(upload(name + ".shp", zip, 1, 0).getString("title")).isEqualTo("当前只支持zip压缩包或者geojson文件上传！");
    }

    @Test
    void zipIsImportedWithItsProgressAndRecorded() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Two GeoJSON entries, a and b, so the task's allCount is 2.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String dataset : new String[] {name + "a", name + "b"}) {
                out.putNextEntry(new ZipEntry(dataset + ".geojson"));
                out.write(geojson(dataset));
            }
        }
        JSONObject file = upload(name + ".zip", zip.toByteArray(), 1, 0).getJSONObject("data");
        String taskId = startImport(file, name);
        // The test expects consecutive status queries to show progress: first 1 of 2 entries
        // finished with status 0, then status 1 with both succeeded.
        assertThat(importStatus(taskId)).containsEntry("status", 0).containsEntry("finishedCount", 1).containsEntry("allCount", 2);
        assertThat(importStatus(taskId)).containsEntry("status", 1).containsEntry("succeedCount", 2);

        mockMvc.perform(put("/datastore/data/upload").with(token(token)).param("fileUuid", file.getString("uuid"))
                        .param("dataCategoryId", "1").param("name", name).param("filepath", file.getString("filePath")))
                .andExpect(jsonPath("$.data.filePath").value(file.getString("filePath")));
        mockMvc.perform(get("/datastore/data/dataSetList").param("uuid", file.getString("uuid")).param("datastoreTypeId", "2"))
                .andExpect(jsonPath("$.data[*].name", Matchers.hasItems(name + "a", name + "b")));
        // pageNum 9 lies past the few imported features, so content is an empty array rather than
        // an error.
        mockMvc.perform(get("/datastore/data/table-data").param("uuid", file.getString("uuid")).param("datastoreTypeId", "2").param("pageNum", "9"))
                .andExpect(jsonPath("$.data.content").isArray()).andExpect(jsonPath("$.data.content").isEmpty());
    }

    @Test
    void importThroughTheCatalogueIsFollowedByTheScheduledTask() throws Exception {
        JSONObject file = upload(name + ".geojson", geojson(name), 1, 0).getJSONObject("data");
        // The catalogue import answers a custody id, which the status query then takes as
        // custodyId.
        int id = answer(post("/datas/{path}", DEFAULT_CATEGORY).with(token(token)).param("operate", "data").param("datastoreTypeId", "2")
                .param("nodeAlias", "node1").param("destDir", file.getString("filePath")).param("fileType", "geojson")
                .param("name", name).param("uuid", file.getString("uuid"))).getJSONObject("data").getIntValue("id");
        JSONObject status;
        // Polls every 500 ms for at most 15 seconds while status is 0, then asserts on the last
        // status read. getIntValue reads the status whether it arrives as a number or, as the
        // assertion expects, as the string "1".
        long until = System.currentTimeMillis() + 15_000;
        do {
            Thread.sleep(500);
            status = answer(get("/datas/{path}", DEFAULT_CATEGORY).with(token(token)).param("operate", "status")
                    .param("custodyId", String.valueOf(id))).getJSONObject("data");
        } while (status.getIntValue("status") == 0 && System.currentTimeMillis() < until);
        assertThat(status).containsEntry("status", "1").containsEntry("succeedCount", 1);
    }

    @Test
    void datasetsAreAddedRenamedAndDeleted() throws Exception {
        String uuid = imported(name);
        // Adds an empty Polygon feature class named with suffix p beside the imported dataset; the
        // 2 in the path matches the datastoreTypeId used elsewhere.
        mockMvc.perform(post("/datastore/addDataSet/2/" + uuid).param("datasetName", name + "p").param("datasetType", "featureClass")
                .param("geometryType", "Polygon")).andExpect(jsonPath("$.data").value(name + "p"));
        // Renames the new dataset from p to q; the spatial listing then shows q beside the
        // imported dataset.
        mockMvc.perform(post("/datastore/updateDataSet/2/" + uuid).param("datasetName", name + "p").param("datasetType", "featureClass")
                .param("name", name + "q")).andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(get("/datas/{path}/{entry}/host/spatial", DEFAULT_CATEGORY, name).with(token(token)))
                .andExpect(jsonPath("$.data[*].name", Matchers.hasItems(name, name + "q")));
        // Once q is deleted, a datasetInfo lookup of it answers with a status other than 200.
        mockMvc.perform(get("/datastore/delDataSet/2/" + uuid).param("datasetName", name + "q")).andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(get("/datastore/data/datasetInfo").param("uuid", uuid).param("datastoreTypeId", "2").param("datasetName", name + "q"))
                .andExpect(jsonPath("$.status").value(Matchers.not(200)));
    }

    @Test
    void featuresAreReadEditedAddedDeletedAndDownloaded() throws Exception {
        String uuid = imported(name);
        String dataset = "/datas/{path}/{entry}/host/spatial/{dataset}";
        // Fields come in the order of the GeoJSON properties, name then area.
        mockMvc.perform(get(dataset, DEFAULT_CATEGORY, name, name).with(token(token)).param("operate", "field"))
                .andExpect(jsonPath("$.data.fields[*].name", Matchers.contains("name", "area")));
        // filter is an attribute condition. Tai is the second feature, so its id is 2.
        mockMvc.perform(get(dataset, DEFAULT_CATEGORY, name, name).with(token(token)).param("operate", "feature").param("filter", "name = 'Tai'"))
                .andExpect(jsonPath("$.data.totalCount").value(1)).andExpect(jsonPath("$.data.features[0].id").value(2));

        // Id trace: the import gave West 1 and Tai 2, and Dian is added as 3. After id 1 is
        // renamed and ids 2 and 3 are deleted through the two delete endpoints, only West Lake
        // remains.
        mockMvc.perform(post(dataset, DEFAULT_CATEGORY, name, name).with(token(token)).param("operate", "addFeature").param("geoJsonString",
                "{\"type\":\"Feature\",\"properties\":{\"name\":\"Dian\",\"area\":330.0},\"geometry\":{\"type\":\"Point\",\"coordinates\":[102.7,24.9]}}"))
                .andExpect(jsonPath("$.data").value(true));
        // The edit carries only the id and properties, with no geometry.
        mockMvc.perform(put(dataset, DEFAULT_CATEGORY, name, name).with(token(token)).param("operate", "feature").param("geoJsonString",
                "{\"type\":\"Feature\",\"id\":1,\"properties\":{\"name\":\"West Lake\",\"area\":6.5}}"))
                .andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(delete(dataset, DEFAULT_CATEGORY, name, name).with(token(token)).param("operate", "feature").param("ids", "2"))
                .andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(get("/datastore/delFeature/2/" + uuid).param("datasetName", name).param("ids", "3"))
                .andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(get("/datastore/data/feature").param("uuid", uuid).param("datastoreTypeId", "2").param("datasetName", name))
                .andExpect(jsonPath("$.data.features[*].properties.name", Matchers.contains("West Lake")));

        // The download answers a GeoJSON body, not the envelope, so it is parsed directly. The
        // matched feature still has a geometry, although its edit sent none.
        String download = mockMvc.perform(post(dataset, DEFAULT_CATEGORY, name, name).with(token(token)).param("operate", "downloadFeature")
                .param("filter", "name = 'West Lake'")).andReturn().getResponse().getContentAsString(UTF_8);
        assertThat(JSON.parseObject(download).getJSONArray("features").getJSONObject(0).getJSONObject("geometry")).isNotNull();
        // no token, no browse permission
        mockMvc.perform(get(dataset, DEFAULT_CATEGORY, name, name).param("operate", "feature")).andExpect(jsonPath("$.title").value("没有权限"));
    }

    @Test
    void indexesAreAddedOnlyOverFieldsOfTheDatasetAndDeleted() throws Exception {
        String uuid = imported(name);
        // One call adds an attribute index on name and an RTree spatial index.
        mockMvc.perform(post("/datastore/index").param("dataStoreTypeId", "2").param("uuid", uuid).param("datasetName", name)
                .param("name", "by_name").param("fieldNames", "name").param("spatialIndexType", "RTree")).andExpect(jsonPath("$.data").value(true));
        // depth is not a field of the dataset, so the index is refused with 400.
        mockMvc.perform(post("/datastore/index").param("dataStoreTypeId", "2").param("uuid", uuid).param("datasetName", name)
                .param("name", "by_depth").param("fieldNames", "depth")).andExpect(jsonPath("$.status").value(400));
        mockMvc.perform(get("/datastore/index").param("dataStoreTypeId", "2").param("uuid", uuid).param("datasetName", name))
                .andExpect(jsonPath("$.data.spatialIndexType").value("RTree")).andExpect(jsonPath("$.data.attributeIndex[*].name", Matchers.contains("by_name")));
        // Drops the attribute index by name, and dropSpatialIndex removes the RTree as well.
        mockMvc.perform(delete("/datastore/index").param("dataStoreTypeId", "2").param("uuid", uuid).param("datasetName", name)
                .param("attributeIndex", "by_name").param("dropSpatialIndex", "true")).andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(get("/datastore/index").param("dataStoreTypeId", "2").param("uuid", uuid).param("datasetName", name))
                .andExpect(jsonPath("$.data.attributeIndex").isEmpty());
        // a spatial index alone
        mockMvc.perform(post("/datastore/index").param("dataStoreTypeId", "2").param("uuid", uuid).param("datasetName", name)
                .param("spatialIndexType", "RTree")).andExpect(jsonPath("$.data").value(true));
    }

}
