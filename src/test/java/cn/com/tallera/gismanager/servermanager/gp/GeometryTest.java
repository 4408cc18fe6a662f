/*
 * Checks geometry work that this server passes on to a node. An operator request with WKT input
 * returns a computed value, or status 400 when the WKT is malformed. A feature export returns a
 * download URL behind the service's proxy path, and the zip there holds the features as GeoJSON.
 * Before every test, nodes are registered and a root token is stored in token for that test's
 * requests.
 */
package cn.com.tallera.gismanager.servermanager.gp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

class GeometryTest extends GisManagerTestBase {

    private String token;

    @BeforeEach
    void nodesRegistered() throws Exception {
        registerNodes();
        token = login("root", "root@123");
    }

    @Test
    void geometryIsComputedByANode() throws Exception {
        // The square's corners are (0 0) and (2 2), so its area is 2 × 2 = 4.0.
        mockMvc.perform(post("/geometry/resp").with(token(token)).param("methodName", "operator")
                        .param("param", "{\"operator\":\"area\",\"geometry\":\"POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))\"}"))
                .andExpect(jsonPath("$.data.result").value(4.0));
        // Buffering a point by distance 1 gives a polygon, checked only by its WKT prefix.
        mockMvc.perform(post("/geometry/resp").with(token(token)).param("methodName", "operator")
                        .param("param", "{\"operator\":\"buffer\",\"geometry\":\"POINT (0 0)\",\"distance\":1}"))
                .andExpect(jsonPath("$.data.result").value(Matchers.startsWith("POLYGON")));
        // The ring stops after its first point, so the WKT cannot be parsed and the call ends in
        // status 400.
        mockMvc.perform(post("/geometry/resp").with(token(token)).param("methodName", "operator")
                        .param("param", "{\"operator\":\"area\",\"geometry\":\"POLYGON ((0 0\"}"))
                .andExpect(jsonPath("$.status").value(400));
    }

    @Test
    void featuresAreExportedForDownloadBehindTheServicesProxy() throws Exception {
        String collection = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"n\":1},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]}}]}";
        // Exports the single point feature at (1, 2) for the service named world; data is read
        // from the parsed answer.
        JSONObject exported = answer(post("/geometry/shpexport").with(token(token)).param("serviceName", "world").param("canary", "false")
                .param("data", collection).param("geoSRS", "EPSG:4326")).getJSONObject("data");
        // The URL must contain the world service's proxy path followed by the returned file name.
        assertThat(exported.getString("url")).contains("/world-proxy/" + exported.getString("filename"));
        // Fetched over HTTP with a plain RestTemplate rather than through MockMvc.
        byte[] zip = new RestTemplate().getForObject(exported.getString("url"), byte[].class);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Only the first entry is read. It must be features.geojson and keep the input's
            // coordinates [1,2].
            ZipEntry entry = in.getNextEntry();
            assertThat(entry.getName()).isEqualTo("features.geojson");
            assertThat(new String(in.readAllBytes())).contains("\"coordinates\":[1,2]");
        }
    }

}
