package cn.com.tallera.gismanager;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.stubs.BigDataStub;
import cn.com.tallera.stubs.ConsulStub;
import cn.com.tallera.stubs.GatewayStub;
import cn.com.tallera.stubs.GisNodeStub;
import cn.com.tallera.stubs.LokiStub;
import cn.com.tallera.stubs.NodeExporterStub;
import cn.com.tallera.stubs.StubServer;
import cn.com.tallera.stubs.UserCentreStub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.web.client.RestTemplate;

/**
 * The service in microservice mode against PostgreSQL (a database of the tests' own) and the stand-ins, which start once for all tests: the user
 * centre, Consul, the api-gateway (on 127.0.0.2, registered in Consul), two GIS nodes (node 1 at 8699, the lite node's
 * port), node-exporter (9100), the big-data server and Loki.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class GisManagerTestBase {

    protected static final String GATEWAY_HOST = "127.0.0.2";

    protected static final StubServer USER_CENTRE = start(() -> new UserCentreStub(0));
    protected static final StubServer CONSUL = start(() -> new ConsulStub(0));
    protected static final StubServer NODE1 = start(() -> new GisNodeStub(8699, "/gisnode1.properties"));
    protected static final StubServer NODE2 = start(() -> new GisNodeStub(0, "/gisnode2.properties"));
    protected static final String NODE2_ALIAS = "node2-" + NODE2.getPort();
    protected static final StubServer NODE_EXPORTER = start(() -> new NodeExporterStub(9100));
    protected static final StubServer BIG_DATA = start(() -> new BigDataStub(0));
    protected static final StubServer LOKI = start(() -> new LokiStub(0));
    protected static final StubServer GATEWAY = start(() -> {
        try {
            return new GatewayStub(GATEWAY_HOST, 0).registerIn(consulUrl(), GATEWAY_HOST);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    });

    /**
     * The services folder of the local GIS node (its data is backed up and restored), a folder of the tests' own.
     */
    protected static final String SRVS_PATH = System.getProperty("java.io.tmpdir") + "/gismanager-test-" + ProcessHandle.current().pid();

    @Autowired
    protected MockMvc mockMvc;

    interface StubFactory {
        StubServer create() throws IOException;
    }

    private static StubServer start(StubFactory factory) {
        try {
            return factory.create().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void stubAddresses(DynamicPropertyRegistry registry) {
        registry.add("DB_NAME", () -> "gismanager_test");
        registry.add("AUTH_HOST", () -> "127.0.0.1:" + USER_CENTRE.getPort());
        registry.add("CONSUL_ENABLED", () -> "true");
        registry.add("spring.cloud.consul.port", CONSUL::getPort);
        registry.add("kq.service.srvspath", () -> SRVS_PATH);
        registry.add("LokiPort", LOKI::getPort);
        registry.add("BIG_DATA_SERVER", GisManagerTestBase::bigDataUrl);
        registry.add("BIG_DATA_SERVER_OUT", GisManagerTestBase::bigDataUrl);
    }

    protected static String consulUrl() {
        return "http://127.0.0.1:" + CONSUL.getPort();
    }

    protected static String bigDataUrl() {
        return "http://127.0.0.1:" + BIG_DATA.getPort();
    }

    protected static String nodeUrl(StubServer node) {
        return "http://127.0.0.1:" + node.getPort();
    }

    /**
     * A token from the user centre's login, as a user gets one.
     */
    protected static String login(String loginName, String password) {
        String answer = new RestTemplate().postForObject("http://127.0.0.1:" + USER_CENTRE.getPort() + "/login",
                JSON.parseObject("{\"username\":\"" + loginName + "\",\"password\":\"" + password + "\"}"), String.class);
        return JSON.parseObject(answer).getJSONObject("data").getString("ua_token");
    }

    /**
     * Registers a node as the root user does, through the gateway (whose address the node must reach).
     */
    protected MockHttpServletRequestBuilder register(StubServer node, String alias) {
        return register(node, alias, login("root", "root@123"));
    }

    /**
     * Registers both nodes (again): node 1 as node1, node 2 as NODE2_ALIAS.
     */
    protected void registerNodes() throws Exception {
        mockMvc.perform(register(NODE1, "node1").param("isForceReg", "true"));
        mockMvc.perform(register(NODE2, NODE2_ALIAS).param("isForceReg", "true"));
    }

    /**
     * Publishes a map service from a map document on the nodes named.
     */
    protected static MockMultipartHttpServletRequestBuilder publishMap(String name, String nodeAliases) {
        return (MockMultipartHttpServletRequestBuilder) multipart("/services/createservice")
                .file(new MockMultipartFile("file", name + ".kqmd", "application/octet-stream", "map document".getBytes(StandardCharsets.UTF_8)))
                .param("servicename", name).param("serviceType", "MapService").param("nodeAliases", nodeAliases);
    }

    /**
     * What a node answers at a path below its context path.
     */
    protected static String onNode(StubServer node, String path) {
        return new RestTemplate().getForObject(nodeUrl(node) + "/kqgis" + path, String.class);
    }

    protected MockHttpServletRequestBuilder register(StubServer node, String alias, String token) {
        return post("/services/nodes/register").header("ua_token", token)
                .header("X-Forwarded-Host", GATEWAY_HOST + ":" + GATEWAY.getPort())
                .param("serviceAlias", alias).param("ipAddress", "127.0.0.1").param("port", String.valueOf(node.getPort()));
    }

    /**
     * The JSON a request answers.
     */
    protected JSONObject answer(RequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * The token as the web client sends it: a header, and a parameter for the guards that read one.
     */
    protected static RequestPostProcessor token(String token) {
        return request -> {
            request.addHeader("ua_token", token);
            request.addParameter("ua_token", token);
            return request;
        };
    }

    /**
     * Registers the custody database (PostgreSQL on this machine) anew, as the only one.
     */
    protected void custodyDatabase() throws Exception {
        mockMvc.perform(delete("/datastore/data/custody-db/deregister"));
        mockMvc.perform(post("/datastore/data/custody-db/register").param("dbTypeId", "10").param("server", "127.0.0.1:5432")
                        .param("database", "custody").param("user", "postgres").param("password", "pw"))
                .andExpect(jsonPath("$.data").value(true));
    }

}
