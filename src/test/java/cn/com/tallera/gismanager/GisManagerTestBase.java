package cn.com.tallera.gismanager;

import cn.com.tallera.stubs.StubServer;
import cn.com.tallera.stubs.UserCentreStub;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/**
 * The service against PostgreSQL and the stand-ins, which start once for all tests.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class GisManagerTestBase {

    protected static final StubServer USER_CENTRE = start();

    @Autowired
    protected MockMvc mockMvc;

    private static StubServer start() {
        try {
            return new UserCentreStub(0).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void stubAddresses(DynamicPropertyRegistry registry) {
        registry.add("AUTH_HOST", () -> "127.0.0.1:" + USER_CENTRE.getPort());
    }

    /**
     * A token from the user centre's login, as a user gets one.
     */
    protected static String login(String loginName, String password) {
        String answer = new RestTemplate().postForObject("http://127.0.0.1:" + USER_CENTRE.getPort() + "/login",
                JSON.parseObject("{\"username\":\"" + loginName + "\",\"password\":\"" + password + "\"}"), String.class);
        return JSON.parseObject(answer).getJSONObject("data").getString("ua_token");
    }

}
