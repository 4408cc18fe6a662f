/*
 * Checks that the portal's layerdata endpoint returns layer metadata shaped by serviceType, with
 * every request made as if through the gateway. For kqmapping it returns a parsed object, for
 * arcmapping a JSON string, for WMS paired KQXML and OGCXML parts, and for bigData a string.
 * Before each test the nodes are registered and the gateway address of the world service is built;
 * each url parameter is appended to that address. An unknown service, or an address off the
 * gateway, comes back with status 400. The bigData case first creates a dataflow service and
 * registers it as a third-party service, then reads the layer through the proxy URL it gets back.
 */
package cn.com.tallera.gismanager.servermanager.portal;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The layer metadata of each kind of URL: the running map service world of node 1 behind the gateway, a layer of the
 * big-data server registered as a third-party service.
 */
class PortalLayerDataTest extends GisManagerTestBase {

    /**
     * Gateway base of the world service. It ends in a slash so that the service kind, such as
     * "map" or "MapServer/WMSServer", can be appended to it.
     */
    private String world;

    @BeforeEach
    void nodesRegistered() throws Exception {
        registerNodes();
        world = "http://" + GATEWAY_HOST + ":" + GATEWAY.getPort() + "/world-proxy/kqgis/rest/services/world/";
    }

    /**
     * The request as the portal sends it, through the gateway.
     */
    private MockHttpServletRequestBuilder layerData() {
        // The X-Forwarded-Host header names the same host and port that world is built from, so
        // the forwarded host and the url parameters agree.
        return get("/portal-data/layerdata").header("X-Forwarded-Host", GATEWAY_HOST + ":" + GATEWAY.getPort());
    }

    @Test
    void layerDataIsReadForEachServiceType() throws Exception {
        mockMvc.perform(layerData().param("url", world + "map").param("serviceType", "kqmapping"))
                .andExpect(jsonPath("$.data.name").value("world"));
        mockMvc.perform(layerData().param("url", world + "map").param("serviceType", "arcmapping"))
                .andExpect(jsonPath("$.data").value(Matchers.containsString("\"aliasName\":\"世界地图\"")));
        mockMvc.perform(layerData().param("url", world + "MapServer/WMSServer").param("serviceType", "WMS"))
                .andExpect(jsonPath("$.data.KQXML.name").value("world"))
                .andExpect(jsonPath("$.data.OGCXML").value(Matchers.containsString("<Capabilities service=\"WMS\">")));
        // String.replace swaps both occurrences, the proxy prefix and the service name. The
        // address stays on the gateway but names a service that does not exist.
        mockMvc.perform(layerData().param("url", world.replace("world", "nosuch") + "MapServer/WMSServer")
                .param("serviceType", "WMS")).andExpect(jsonPath("$.status").value(400));
        // an address off the gateway is not fetched (nor sent the caller's token)
        mockMvc.perform(layerData().param("url", nodeUrl(NODE1) + "/kqgis/rest/services/world/map")
                .param("serviceType", "kqmapping")).andExpect(jsonPath("$.status").value(400));

        // The nanoTime suffix makes the topic and service name unique per run, because a source
        // that is already published is refused.
        String name = "lake" + System.nanoTime();
        // Creates the dataflow service as root. Its bigDataServiceId is the stream id that both
        // the catalog URL and the expected serviceid refer to.
        String streamId = answer(multipart("/services/createservice").with(token(login("root", "root@123"))).param("servicename", name)
                .param("serviceType", "dataflow").param("inputtype", "kafka").param("path", "kafka://127.0.0.1:9092/" + name))
                .getJSONObject("data").getString("bigDataServiceId");
        // Registers the big-data catalog entry for that stream as a third-party service, with the
        // dataflow health URL as checkUrl. The returned proxyUrl is then used as the layer
        // address.
        String proxyUrl = answer(post("/third/service/service/register").param("serviceName", name).param("serviceAlias", name)
                .param("serviceUrl", bigDataUrl() + "/bigdata/catalog?layerId=" + streamId)
                .param("checkUrl", bigDataUrl() + "/streaming/rest/manager/dataflow/health"))
                .getJSONObject("data").getString("proxyUrl");
        mockMvc.perform(layerData().param("url", proxyUrl).param("serviceType", "bigData"))
                .andExpect(jsonPath("$.data").value(Matchers.containsString("\"serviceid\":\"" + streamId + "\"")));
        // Removes the third-party registration made above, by its proxyUrl.
        mockMvc.perform(post("/third/service/service/deregister").param("proxyUrl", proxyUrl));
    }

}
