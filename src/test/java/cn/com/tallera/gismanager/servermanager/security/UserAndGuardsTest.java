/*
 * Exercises the token and guard endpoints. tokeninfo and userinfo resolve a login token or a login
 * name to the stored user, and the login and root checks report their outcome in the JSON status.
 * The tests rely on these status values: 1001 when no token is sent, 401 for a token that is not a
 * login token, 403 for a logged-in user who is not root, and 200 when the check passes. A token is
 * accepted either as a ua_token header or as a ua_token request parameter.
 */
package cn.com.tallera.gismanager.servermanager.security;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import org.junit.jupiter.api.Test;

class UserAndGuardsTest extends GisManagerTestBase {

    @Test
    void tokenInfoNamesTheTokensUser() throws Exception {
        mockMvc.perform(get("/user/tokeninfo").param("authToken", login("root", "root@123")))
                .andExpect(jsonPath("$.status").value(200))
                .andExpect(jsonPath("$.data.tokenValid").value(true))
                .andExpect(jsonPath("$.data.cloginName").value("root"))
                .andExpect(jsonPath("$.data.cname").value("超级管理员"));
    }

    @Test
    void userInfoFindsTheUserByLoginName() throws Exception {
        // zhangsan is expected to have cid 2. Another test treats root as cid 1.
        mockMvc.perform(get("/user/userinfo").param("loginName", "zhangsan").param("authToken", login("root", "root@123")))
                .andExpect(jsonPath("$.data.cid").value(2))
                .andExpect(jsonPath("$.data.cname").value("张三"));
    }

    @Test
    void loginCheckRefusesAMissingOrInvalidTokenAndTakesOneFromTheHeader() throws Exception {
        // A parameter that is not a login token gets 401, while sending no token at all, as in the
        // last call, gets 1001. The two cases answer differently.
        mockMvc.perform(get("/test/login-checked").param("ua_token", "not-a-token"))
                .andExpect(jsonPath("$.status").value(401));
        mockMvc.perform(get("/test/login-checked").header("ua_token", login("zhangsan", "zhangsan@123")))
                .andExpect(jsonPath("$.status").value(200));
        mockMvc.perform(get("/test/login-checked")).andExpect(jsonPath("$.status").value(1001));
    }

    @Test
    void changesOfServicesAskForALogin() throws Exception {
        // Each of these three endpoints changes services. None of them is sent a token, and each
        // answers 1001 whatever parameters it gets.
        mockMvc.perform(post("/aggregation/addservicegroup").param("servicename", "nologin")).andExpect(jsonPath("$.status").value(1001));
        mockMvc.perform(get("/services/testConnectTileDatasource").param("storageInfo", "{}")).andExpect(jsonPath("$.status").value(1001));
        mockMvc.perform(post("/services/createservice/name").param("serviceName", "world")).andExpect(jsonPath("$.status").value(1001));
    }

    @Test
    void rootCheckLetsOnlyTheRootUserThrough() throws Exception {
        mockMvc.perform(get("/test/root-checked").header("ua_token", login("root", "root@123")))
                .andExpect(jsonPath("$.data").value(true));
        // a token given as a parameter reaches the check through the request's thread data
        mockMvc.perform(get("/test/root-checked").param("ua_token", login("root", "root@123")))
                .andExpect(jsonPath("$.data").value(true));
        // zhangsan holds a valid login but is not root, so the root check answers 403 rather than
        // 1001.
        mockMvc.perform(get("/test/root-checked").header("ua_token", login("zhangsan", "zhangsan@123")))
                .andExpect(jsonPath("$.status").value(403));
        mockMvc.perform(get("/test/root-checked")).andExpect(jsonPath("$.status").value(1001));
    }

}
