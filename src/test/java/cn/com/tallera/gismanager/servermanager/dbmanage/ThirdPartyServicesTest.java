/*
 * Registers a health path of the big-data server as a third-party service and checks the proxy URL
 * it answers. It also checks the entry in the service agent, replacement on a second registration,
 * and removal, either by deregister or by the encoded proxy URL. The last test drops the agent
 * entry by hand and calls the start-up re-registration. Database rows are checked through
 * JdbcTemplate against kq_tp_service_info.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;
import cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.service.TpServiceInfoService;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.client.RestTemplate;

/**
 * A health path of the big-data server registered as a third-party service behind the gateway; the service also
 * listens on a port, for the paths that carry an encoded proxy URL.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ThirdPartyServicesTest extends GisManagerTestBase {

    /**
     * The nanosecond suffix keeps the service and its "-proxy" agent entry apart from those of
     * other runs.
     */
    private final String name = "weather" + System.nanoTime();

    @Autowired
    private TpServiceInfoService tpServiceInfoService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @LocalServerPort
    private int port;

    /**
     * serviceUrl carries a "?city=1" query while checkUrl is the bare health path; both come from
     * bigDataUrl().
     */
    private MockHttpServletRequestBuilder register(String alias) {
        String health = bigDataUrl() + "/streaming/rest/manager/dataflow/health";
        return post("/third/service/service/register").param("serviceName", name).param("serviceAlias", alias)
                .param("serviceUrl", health + "?city=1").param("checkUrl", health);
    }

    /**
     * Answers the boolean data field of the exists endpoint for this test's service name.
     */
    private boolean exists() throws Exception {
        return answer(get("/third/service/service/exists").param("serviceName", name)).getBooleanValue("data");
    }

    @Test
    void serviceIsProxiedReplacedWhenRegisteredAgainAndDeregistered() throws Exception {
        String proxyUrl = answer(register("Weather")).getJSONObject("data").getString("proxyUrl");
        // The proxy URL has the form /ext/<name>-proxy/ followed by the path, and ends without the
        // "?city=1" query.
        assertThat(proxyUrl).endsWith("/ext/" + name + "-proxy/streaming/rest/manager/dataflow/health");
        assertThat(new RestTemplate().getForObject(consulUrl() + "/v1/agent/services", String.class)).contains("\"" + name + "-proxy\"");
        assertThat(exists()).isTrue();

        // a name already registered is replaced
        mockMvc.perform(register("Weather 2")).andExpect(jsonPath("$.data.proxyUrl").value(proxyUrl));
        assertThat(jdbcTemplate.queryForList("select service_alias from kq_tp_service_info where service_name = ?", String.class, name))
                .containsExactly("Weather 2");

        // Deregistering by the proxy URL removes both the agent entry and the database row.
        mockMvc.perform(post("/third/service/service/deregister").param("proxyUrl", proxyUrl)).andExpect(jsonPath("$.data").value(true));
        assertThat(exists()).isFalse();
        assertThat(jdbcTemplate.queryForObject("select count(*) from kq_tp_service_info where service_name = ?", Integer.class, name)).isZero();
    }

    @Test
    void serviceIsFoundAndRemovedByTheProxyUrlRegisterAnswered() throws Exception {
        String proxyUrl = answer(register("Weather")).getJSONObject("data").getString("proxyUrl");
        // The param is a JSON array of objects, each with a serviceUrl.
        mockMvc.perform(get("/resource/permission/getServicePermission").param("param", "[{\"serviceUrl\":\"" + proxyUrl + "\"}]"))
                .andExpect(jsonPath("$.data[0].isExists").value(true));

        // The proxy URL is encoded into a single path segment; URI.create keeps RestTemplate from
        // encoding the percent signs a second time.
        String encoded = URLEncoder.encode(proxyUrl, StandardCharsets.UTF_8);
        String base = "http://127.0.0.1:" + port + "/third/service/";
        assertThat(new RestTemplate().getForObject(URI.create(base + "getBigDataByProxyUrl/" + encoded), String.class))
                .contains("\"serviceName\":\"" + name + "\"");
        assertThat(new RestTemplate().getForObject(URI.create(base + "removeByProxyUrl/" + encoded), String.class)).contains("\"data\":true");
        assertThat(jdbcTemplate.queryForObject("select count(*) from kq_tp_service_info where service_name = ?", Integer.class, name)).isZero();
    }

    @Test
    void storedServicesAreRegisteredAgainAtStart() throws Exception {
        String proxyUrl = answer(register("Weather")).getJSONObject("data").getString("proxyUrl");
        // Removes the agent entry directly, using the id form <name>-proxy-127.0.0.1.<big-data
        // port>, while the database row stays.
        new RestTemplate().put(consulUrl() + "/v1/agent/service/deregister/" + name + "-proxy-127.0.0.1." + BIG_DATA.getPort(), null);
        assertThat(exists()).isFalse();

        // as the service does when it starts
        Object service = AopTestUtils.getTargetObject(tpServiceInfoService);
        ReflectionTestUtils.invokeMethod(service, "preRegister");
        assertThat(exists()).isTrue();
        // Cleans up the service registered again by preRegister.
        mockMvc.perform(post("/third/service/service/deregister").param("proxyUrl", proxyUrl));
    }

}
