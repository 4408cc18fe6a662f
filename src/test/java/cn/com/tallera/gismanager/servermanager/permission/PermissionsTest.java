/*
 * Exercises resource permissions on resources owned by a non-root user. It covers who may edit,
 * how stored grants of different types outrank one another, grants over a list of resource ids,
 * and the owner's private grant added when the default permission is Private. It also covers
 * permission answers for a published service. Resources are registered through the self-data
 * endpoint and checked through checkServicePermission. grant sends a JSON list of grants after
 * swapping RID for the resource id. Names are unique per test instance.
 */
package cn.com.tallera.gismanager.servermanager.permission;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Resources of zhangsan (cid 2), checked for root, for him, for lisi (cid 3) and for anonymous callers.
 */
class PermissionsTest extends GisManagerTestBase {

    private final String name = "perm" + System.nanoTime();

    @Autowired
    private ResourcePermissionService resourcePermissionService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * A database resource of the owner, registered with its default permissions.
     */
    private int ownedResource(String owner) throws Exception {
        return ownedResource(owner, name);
    }

    /**
     * Registers a database resource under the given name with the owner's token and returns the
     * resourceId from the answer.
     */
    private int ownedResource(String owner, String dataName) throws Exception {
        return answer(post("/resource/permission/self/data").with(token(owner)).contentType(MediaType.APPLICATION_JSON)
                .content("{\"dataCategoryId\":1,\"name\":\"" + dataName + "\"}")).getJSONObject("data").getIntValue("resourceId");
    }

    /**
     * Asks whether the token's user holds the edit permission on the resource, read from the
     * boolean data field.
     */
    private boolean mayEdit(int resourceId, String token) throws Exception {
        return answer(get("/resource/permission/checkServicePermission").with(token(token)).param("resourceId", String.valueOf(resourceId))
                .param("permissionName", "edit")).getBooleanValue("data");
    }

    /**
     * Replacing RID lets one JSON template serve any resource; the save must answer true.
     */
    private void grant(int resourceId, String owner, String grants) throws Exception {
        mockMvc.perform(put("/resource/permission/saveUserResourceAndPermission").with(token(owner)).contentType(MediaType.APPLICATION_JSON)
                .content(grants.replace("RID", String.valueOf(resourceId)))).andExpect(jsonPath("$.data").value(true));
    }

    @Test
    void grantsAreWeighedRootOwnerAnonymousPublicPersonal() throws Exception {
        String owner = login("zhangsan", "zhangsan@123");
        String lisi = login("lisi", "lisi@123");
        int resourceId = ownedResource(owner);
        // Root may edit before any grant is stored, and so may the owner.
        assertThat(mayEdit(resourceId, login("root", "root@123"))).isTrue();
        assertThat(mayEdit(resourceId, owner)).isTrue();
        // The default permission details, read without a token, have browse on and edit off.
        mockMvc.perform(get("/resource/permission/resourcePermissionDetails").param("resourceId", String.valueOf(resourceId)))
                .andExpect(jsonPath("$.data.browse").value("1")).andExpect(jsonPath("$.data.edit").value("0"));

        // A personal grant to grantId 3, the second user's id per the class comment, with
        // permissions 1,2,3. It is kept as a template for the grants below.
        String personal = "{\"resourceId\":RID,\"userId\":2,\"grantType\":\"Personal\",\"grantId\":\"3\",\"permissionIds\":\"1,2,3\"}";
        // the anonymous grant comes before lisi's own
        grant(resourceId, owner, "[{\"resourceId\":RID,\"userId\":2,\"grantType\":\"Anonymous\",\"permissionIds\":\"1,2\"}]");
        // The personal row is written straight into the table, so it exists alongside the
        // anonymous grant while edit is checked.
        jdbcTemplate.update("insert into resource_permission (resource_id, user_id, grant_type, grant_id, permission_ids, create_by, is_deleted) "
                + "values (?, 2, 'Personal', '3', '1,2,3', 2, false)", resourceId);
        // With both rows present, edit is refused, although the personal grant alone allows it
        // further down.
        assertThat(mayEdit(resourceId, lisi)).isFalse();
        // so does the public one
        grant(resourceId, owner, "[{\"resourceId\":RID,\"userId\":2,\"grantType\":\"Public\",\"grantId\":\"/**\",\"permissionIds\":\"1\"}," + personal + "]");
        assertThat(mayEdit(resourceId, lisi)).isFalse();
        grant(resourceId, owner, "[" + personal + "]");
        // With the personal grant alone, the second user may edit.
        assertThat(mayEdit(resourceId, lisi)).isTrue();
        // The owner's listing now shows only the Personal grant.
        mockMvc.perform(get("/permission/user-resource-permission").with(token(owner)).param("resourceId", String.valueOf(resourceId)))
                .andExpect(jsonPath("$.data.records[*].grantType", Matchers.contains("Personal")));
        // the owner is taken from the rows written
        assertThat(mayEdit(resourceId, owner)).isTrue();
    }

    @Test
    void grantByAListOfResourcesIsSeenOnEach() throws Exception {
        String owner = login("zhangsan", "zhangsan@123");
        String lisi = login("lisi", "lisi@123");
        int first = ownedResource(owner);
        int second = ownedResource(owner, name + "b");
        // resourceIds lists both ids, with RID standing for the first, so one entry grants on
        // each.
        grant(first, owner, "[{\"resourceIds\":\"RID," + second + "\",\"userId\":2,\"grantType\":\"Personal\",\"grantId\":\"3\","
                + "\"permissionIds\":\"1,2,3\"}]");
        // Edit holds on each listed resource.
        assertThat(mayEdit(first, lisi)).isTrue();
        assertThat(mayEdit(second, lisi)).isTrue();
    }

    @Test
    void privateDefaultAddsTheOwnersPrivateGrant() throws Exception {
        String owner = login("zhangsan", "zhangsan@123");
        int resourceId = ownedResource(owner);
        // The field is set on the target object behind any Spring proxy, because a proxy does not
        // carry the bean's fields.
        Object service = AopTestUtils.getTargetObject(resourcePermissionService);
        // Private is the default for this one request only.
        ReflectionTestUtils.setField(service, "serviceDefaultPermission", "Private");
        try {
            mockMvc.perform(put("/resource/permission/saveUserResourcePermission").with(token(owner)).param("resourceId", String.valueOf(resourceId))
                    .param("serviceType", "SelfManagementDb")).andExpect(jsonPath("$.data").value(true));
        } finally {
            // Restored in finally whatever the request's outcome, as the bean is shared by the
            // tests in this context.
            ReflectionTestUtils.setField(service, "serviceDefaultPermission", "");
        }
        // Only a Private grant is stored, and it carries permissions 1,2,3.
        mockMvc.perform(get("/resource/permission/getPermission").param("resourceId", String.valueOf(resourceId)))
                .andExpect(jsonPath("$.data[*].grantType", Matchers.contains("Private")))
                .andExpect(jsonPath("$.data[?(@.grantType == 'Private')].permissionIds", Matchers.contains("1,2,3")));
        // The same save without a token is refused with 401.
        mockMvc.perform(put("/resource/permission/saveUserResourcePermission").param("resourceId", String.valueOf(resourceId))
                .param("serviceType", "SelfManagementDb")).andExpect(jsonPath("$.status").value(401));
    }

    @Test
    void servicePermissionsAreAnsweredPerCaller() throws Exception {
        // Nodes are registered because the map service is published to node1.
        registerNodes();
        String owner = login("zhangsan", "zhangsan@123");
        mockMvc.perform(publishMap(name, "node1").with(token(owner))).andExpect(jsonPath("$.data.resourceId").isNumber());
        // Two service URLs behind the gateway: the published service and a name that was never
        // published.
        String url = "[{\"serviceUrl\":\"http://" + GATEWAY_HOST + "/" + name + "-proxy/kqgis/rest/services/" + name + "/map\"},"
                + "{\"serviceUrl\":\"http://" + GATEWAY_HOST + "/nosuch-proxy/kqgis/rest/services/nosuch/map\"}]";
        // With no caller token, the first URL exists with edit off and the second does not exist.
        mockMvc.perform(get("/resource/permission/getServicePermission").param("param", url))
                .andExpect(jsonPath("$.data[*].isExists", Matchers.contains(true, false)))
                .andExpect(jsonPath("$.data[0].permissionDetails.edit").value("0"));
        // With the owner's token passed as uaToken, edit is on for the owner's own service.
        mockMvc.perform(post("/permission/service-permission").param("uaToken", owner).param("serviceParam", url))
                .andExpect(jsonPath("$.data[0].permissionDetails.edit").value("1"));
        // The published service answers with an Anonymous grant type.
        mockMvc.perform(get("/permission/anonymous-permission").param("serviceName", name))
                .andExpect(jsonPath("$.data.grantType").value("Anonymous"));
        // The owner may view the service detail, and the answer names the owner's login.
        mockMvc.perform(get("/permission/view-service-detail/check").param("authToken", owner).param("serviceName", name))
                .andExpect(jsonPath("$.data.viewServiceDetail").value(true))
                .andExpect(jsonPath("$.data.cloginName").value("zhangsan"));
    }

}
