/*
 * Checks the inner endpoints that other servers call: user info by token, service-detail
 * permission by token, the root check, and a service's anonymous permission. A non-root owner
 * first publishes a map service under a unique name, so the service questions have a real target.
 */
package cn.com.tallera.gismanager.servermanager.inner;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;

/**
 * What other servers ask of this one about users and services, cached a minute.
 */
class FuncCallerTest extends GisManagerTestBase {

    @Test
    void usersAndServicesAreAnsweredForOtherServers() throws Exception {
        // Nodes are registered before publishing, as the service is published to node1.
        registerNodes();
        String owner = login("zhangsan", "zhangsan@123");
        String name = "caller" + System.nanoTime();
        // Publishing must return a numeric resource id before the inner checks run.
        mockMvc.perform(publishMap(name, "node1").with(token(owner))).andExpect(jsonPath("$.data.resourceId").isNumber());

        // A valid token comes back with its login name and tokenValid true; the client IP is
        // passed as cip.
        mockMvc.perform(get("/inner/gismanager/userinfo").param("authToken", owner).param("cip", "127.0.0.1"))
                .andExpect(jsonPath("$.data.cloginName").value("zhangsan")).andExpect(jsonPath("$.data.tokenValid").value(true));
        // An unknown token gives any status other than 200; no exact code is asserted.
        mockMvc.perform(get("/inner/gismanager/userinfo").param("authToken", "not-a-token"))
                .andExpect(jsonPath("$.status").value(Matchers.not(200)));
        // Here the token travels in the ua_token header, not a parameter, and the owner may view
        // the service detail.
        mockMvc.perform(get("/inner/gismanager/service/check").header("ua_token", owner).param("serviceName", name))
                .andExpect(jsonPath("$.data.viewServiceDetail").value(true)).andExpect(jsonPath("$.data.cloginName").value("zhangsan"));
        // cached per token: the next user gets an answer of his own
        mockMvc.perform(get("/inner/gismanager/service/check").header("ua_token", login("lisi", "lisi@123")).param("serviceName", name))
                .andExpect(jsonPath("$.data.cloginName").value("lisi"));
        // isroot takes a token and a login name. The owner is not root, while the root login on
        // the next request is.
        mockMvc.perform(get("/inner/gismanager/user/isroot").param("token", owner).param("cloginName", "zhangsan"))
                .andExpect(jsonPath("$.data").value(false));
        mockMvc.perform(get("/inner/gismanager/user/isroot").param("token", login("root", "root@123")).param("cloginName", "root"))
                .andExpect(jsonPath("$.data").value(true));
        // The newly published service answers with an Anonymous grant type, and no token is sent.
        mockMvc.perform(get("/inner/gismanager/service/anonymous-permission").param("serviceName", name))
                .andExpect(jsonPath("$.data.grantType").value("Anonymous"));
    }

}
