/*
 * Sets the tags of one named resource and reads them back, checking that each update replaces the
 * previous set. It also checks counts of tags per service folder. The tag helper registers the
 * resource through save/ex, which answers the same id for the same name, so repeated calls in one
 * test act on one resource.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dao.ServiceInfoMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;

import com.alibaba.fastjson.JSON;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class ResourceTagTest extends GisManagerTestBase {

    private final String name = "rivers-" + System.nanoTime();

    @Autowired
    ServiceInfoMapper serviceInfoMapper;

    /**
     * Posts the tags as a JSON array to updatetag/{name}, checks it answers true, and answers the
     * resource id parsed from the string data field.
     */
    private int tag(String... tags) throws Exception {
        String id = answer(post("/v1/resource/save/ex").contentType(MediaType.APPLICATION_JSON)
                .content("{\"serviceName\":\"" + name + "\",\"serviceType\":\"MapService\"}")).getString("data");
        mockMvc.perform(post("/v1/resource/updatetag/" + name).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(tags)))
                .andExpect(jsonPath("$.data").value(true));
        return Integer.parseInt(id);
    }

    @Test
    void updatingTagsReplacesThem() throws Exception {
        tag("water", "blue");
        // After tags water and blue, setting water and nature leaves exactly those two, with blue
        // dropped.
        int id = tag("water", "nature");
        mockMvc.perform(get("/v1/resource/tag/getbyserviceid/" + id))
                .andExpect(jsonPath("$.data", Matchers.containsInAnyOrder("water", "nature")));
        mockMvc.perform(get("/v1/kqResource/tag/" + id)).andExpect(jsonPath("$.data.length()").value(2));
        // The form route takes serverName and repeated serviceTags values; it also replaces the
        // set, here with lake and blue.
        mockMvc.perform(post("/v1/kqResource/tag/update").param("serverName", name).param("serviceTags", "lake", "blue"));
        mockMvc.perform(get("/v1/resource/tag/getbyserviceid/" + id)).andExpect(jsonPath("$.data", Matchers.containsInAnyOrder("lake", "blue")));
        // a delete that names no resource removes no tag
        mockMvc.perform(delete("/v1/kqResource/tag"));
        mockMvc.perform(get("/v1/resource/tag/getbyserviceid/" + id)).andExpect(jsonPath("$.data.length()").value(2));
    }

    @Test
    void tagsOfAFolderAreCountedPerTag() throws Exception {
        // A tag name unique to this run, so its count is not mixed with tags from other runs.
        tag(name + "-tag");
        // the same service on two nodes of the {public} folder counts once
        for (String node : new String[] {"http://127.0.0.1:1", "http://127.0.0.1:2"}) {
            // Service rows are inserted straight through the mapper; folderId 2 is the folder that
            // ServiceMapperTest finds as {public}.
            serviceInfoMapper.insert(new ServiceInfoEntity().setName(name).setNodeUrl(node).setFolderId(2).setServiceType("MapService"));
        }
        // Two rows for one service name give a count of 1, not 2.
        mockMvc.perform(get("/v1/resource/tag/getbyfoldername/{folder}", "{public}"))
                .andExpect(jsonPath("$.data[?(@.serviceTagName == '" + name + "-tag')].serviceTagCounts").value(1));
        // The tag has no entry in {bigData}, where no service row was placed.
        mockMvc.perform(get("/v1/resource/tag/getbyfoldername/{folder}", "{bigData}"))
                .andExpect(jsonPath("$.data[?(@.serviceTagName == '" + name + "-tag')]").isEmpty());
    }

}
