package cn.com.tallera.gismanager;

import cn.com.tallera.stubs.ConsulStub;
import cn.com.tallera.stubs.GisNodeStub;
import cn.com.tallera.stubs.NodeExporterStub;
import cn.com.tallera.stubs.StubServer;
import cn.com.tallera.stubs.UserCentreStub;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/**
 * The service in microservice mode against PostgreSQL and the stand-ins, which start once for all tests: the user
 * centre, Consul, two GIS nodes (node 1 at 8699, the lite node's port) and node-exporter (9100).
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class GisManagerTestBase {

    protected static final StubServer USER_CENTRE = start(() -> new UserCentreStub(0));
    protected static final StubServer CONSUL = start(() -> new ConsulStub(0));
    protected static final StubServer NODE1 = start(() -> new GisNodeStub(8699, "/gisnode1.properties"));
    protected static final StubServer NODE2 = start(() -> new GisNodeStub(0, "/gisnode2.properties"));
    protected static final StubServer NODE_EXPORTER = start(() -> new NodeExporterStub(9100));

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
        registry.add("AUTH_HOST", () -> "127.0.0.1:" + USER_CENTRE.getPort());
        registry.add("CONSUL_ENABLED", () -> "true");
        registry.add("spring.cloud.consul.port", CONSUL::getPort);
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
     * Puts a node in Consul as gis-service with the health check of a registered node, and waits until it passes.
     */
    protected static void putInConsul(StubServer node) throws InterruptedException {
        String consul = "http://127.0.0.1:" + CONSUL.getPort();
        String id = "gis-service-127.0.0.1." + node.getPort();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        new RestTemplate().put(consul + "/v1/agent/service/register", new HttpEntity<>("{\"ID\":\"" + id + "\",\"Name\":\"gis-service\","
                + "\"Address\":\"127.0.0.1\",\"Port\":" + node.getPort() + ",\"Tags\":[\"secure=false\"],\"Meta\":{\"service_alias\":\"node"
                + node.getPort() + "\"},\"Check\":{\"HTTP\":\"" + nodeUrl(node) + "/kqgis/mnt/health\",\"Interval\":\"1s\"}}", headers));
        for (int i = 0; i < 50 && !new RestTemplate().getForObject(consul + "/v1/health/service/gis-service?passing=true", String.class)
                .contains(id); i++) {
            Thread.sleep(100);
        }
    }

}
