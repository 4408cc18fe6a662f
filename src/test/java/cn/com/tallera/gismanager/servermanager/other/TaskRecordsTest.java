/*
 * Creates three task records through two endpoints, one without a token and one with a root token.
 * The third is marked deleted in the database, and the task searches must leave it out. Every id
 * and name holds a word unique to the test instance, so the searches see only these tasks.
 */
package cn.com.tallera.gismanager.servermanager.other;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class TaskRecordsTest extends GisManagerTestBase {

    private final String word = "w" + System.nanoTime();

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void tasksAreSearchedWithoutTheDeletedOnes() throws Exception {
        // Task 1 has the word in its name only and is created through the endpoint that takes no
        // token.
        mockMvc.perform(post("/task").param("taskId", word + "-1").param("taskName", "cut " + word)).andExpect(jsonPath("$.data").value(true));
        // Task 2 has the word in its description and is created with a root token.
        mockMvc.perform(post("/taskmanager/add").with(token(login("root", "root@123"))).param("taskId", word + "-2")
                .param("taskName", "import").param("taskDesc", "of " + word)).andExpect(jsonPath("$.data").value(true));
        // The result is not checked. The next line marks the row deleted directly in the table, so
        // only the deleted flag can keep it out of the results.
        mockMvc.perform(post("/task").param("taskId", word + "-3").param("taskName", "old " + word));
        jdbcTemplate.update("update task set is_deleted = 1 where task_id = ?", word + "-3");

        // the search word matches id, name or description; the other filters still hold
        mockMvc.perform(get("/getTaskManagerList").param("searchParam", word))
                .andExpect(jsonPath("$.data.records[*].taskId", Matchers.containsInAnyOrder(word + "-1", word + "-2")));
        // The word together with taskName import leaves task 2 only, whose creator is recorded as
        // 1.
        mockMvc.perform(get("/taskmanager/list").with(token(login("root", "root@123"))).param("searchParam", word).param("taskName", "import"))
                .andExpect(jsonPath("$.data.records[*].createBy", Matchers.contains("1")));
        // A taskId filter on the word matches tasks 1 and 2, so the total is 2. Page 2 of size 1
        // then holds task 2.
        mockMvc.perform(get("/getTaskManagerList").param("taskId", word).param("pageSize", "1").param("pageNum", "2"))
                .andExpect(jsonPath("$.data.total").value(2))
                .andExpect(jsonPath("$.data.records[*].taskId", Matchers.contains(word + "-2")));
    }

}
