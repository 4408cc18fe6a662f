/*
 * Builds a three-level data category tree through the /v1/category/data endpoints. It checks the
 * parent link, refusal of duplicate names, resolution of a dotted name path by the service, and
 * deletion of a whole subtree. A second test checks that the default category's name follows
 * Accept-Language.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.service.DataCategoryService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DataCategoryTest extends GisManagerTestBase {

    /**
     * Only the top category gets the unique suffix; "lakes" sits under it, and the grandchild
     * carries the suffix too.
     */
    private final String name = "basins-" + System.nanoTime();

    @Autowired
    DataCategoryService dataCategoryService;

    /**
     * Reads the full list, turns each element into a JSONObject and answers the id of the first
     * with that typeName; orElseThrow fails the test when none matches.
     */
    private int idOf(String typeName) throws Exception {
        JSONArray list = answer(get("/v1/category/data/list")).getJSONArray("data");
        return list.stream().map(JSON::toJSON).map(o -> (com.alibaba.fastjson.JSONObject) o)
                .filter(c -> typeName.equals(c.getString("typeName"))).findFirst().orElseThrow().getIntValue("id");
    }

    @Test
    void categoryTreeIsBuiltAndDeletedWithItsChildren() throws Exception {
        // Creation answers only true, so each new id is found by name through idOf.
        mockMvc.perform(post("/v1/category/data").param("typeName", name)).andExpect(jsonPath("$.data").value(true));
        int parent = idOf(name);
        mockMvc.perform(post("/v1/category/data").param("typeName", "lakes").param("parentId", String.valueOf(parent)))
                .andExpect(jsonPath("$.data").value(true));
        int child = idOf("lakes");
        mockMvc.perform(post("/v1/category/data").param("typeName", name + "-ponds").param("parentId", String.valueOf(child)))
                .andExpect(jsonPath("$.data").value(true));
        int grandchild = idOf(name + "-ponds");
        mockMvc.perform(get("/v1/category/data/findById").param("id", String.valueOf(child)))
                .andExpect(jsonPath("$.data.parentId").value(parent));
        // the same name under the same parent is refused
        mockMvc.perform(post("/v1/category/data").param("typeName", "lakes").param("parentId", String.valueOf(parent)))
                .andExpect(jsonPath("$.status").value(400));
        // a path of names from the root resolves to the category
        assertThat(dataCategoryService.getCategoryTree(name + ".lakes")).isEqualTo(child);
        // For a dotted path whose last name is not a child, such as ".rivers", the service answers
        // 0 rather than an id.
        assertThat(dataCategoryService.getCategoryTree(name + ".rivers")).isZero();

        // Deleting the top category also removes its child and grandchild, so neither can be found
        // by id afterwards.
        mockMvc.perform(delete("/v1/category/data").param("id", String.valueOf(parent))).andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(get("/v1/category/data/findById").param("id", String.valueOf(child))).andExpect(jsonPath("$.data").doesNotExist());
        mockMvc.perform(get("/v1/category/data/findById").param("id", String.valueOf(grandchild))).andExpect(jsonPath("$.data").doesNotExist());
    }

    @Test
    void defaultCategoryTakesItsEnglishNameOutsideChinese() throws Exception {
        // Without a language header, category 1 comes back with the Chinese name; with en-US it
        // comes back as "Default".
        mockMvc.perform(get("/v1/category/data/list")).andExpect(jsonPath("$.data[?(@.id == 1)].typeName").value("默认分类"));
        mockMvc.perform(get("/v1/category/data/list").header("Accept-Language", "en-US"))
                .andExpect(jsonPath("$.data[?(@.id == 1)].typeName").value("Default"));
    }

}
