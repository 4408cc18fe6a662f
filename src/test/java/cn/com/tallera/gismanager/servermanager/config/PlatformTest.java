/*
 * Checks cross-cutting behaviour of the running application: the health endpoint and the Liquibase
 * changelog, the wrapping of bare controller results and of application errors into the status,
 * title and data envelope, the mapping of failed argument checks to 400 answers, and static
 * thumbnail serving with ETag revalidation.
 */
package cn.com.tallera.gismanager.servermanager.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.com.tallera.gismanager.GisManagerTestBase;
import cn.hutool.core.io.FileUtil;

import java.io.File;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class PlatformTest extends GisManagerTestBase {

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void startsAndRunsTheChangelog() throws Exception {
        mockMvc.perform(get("/mnt/health")).andExpect(jsonPath("$.status").value("UP"));
        // databasechangeloglock is the lock table that Liquibase creates when it runs, so a
        // positive row count shows the changelog ran at start.
        assertThat(jdbcTemplate.queryForObject("select count(*) from databasechangeloglock", Integer.class)).isPositive();
    }

    @Test
    void bareResultIsWrappedInTheStandardEnvelope() throws Exception {
        // GuardedTestController returns a bare map. The answer carries status 200 with that map
        // under data, and a non-root login passes the login guard.
        mockMvc.perform(get("/test/login-checked").param("ua_token", login("zhangsan", "zhangsan@123")))
                .andExpect(jsonPath("$.status").value(200))
                .andExpect(jsonPath("$.data.guard").value("login"));
    }

    @Test
    void kqExceptionBecomesAnErrorEnvelopeWithItsCodeAndMessage() throws Exception {
        // An unknown login name comes back with the error's own code as status and its message,
        // including the name, as title.
        mockMvc.perform(get("/user/userinfo").param("loginName", "nobody").param("authToken", login("root", "root@123")))
                .andExpect(jsonPath("$.status").value(1002))
                .andExpect(jsonPath("$.title").value("账户信息查询失败: nobody"));
    }

    @Test
    void failedChecksOfTheCodeBecomeBadRequests() throws Exception {
        // hutool Assert
        mockMvc.perform(multipart("/services/createservice").with(token(login("root", "root@123"))).param("servicename", " ")
                        .param("serviceType", "MapService"))
                .andExpect(jsonPath("$.status").value(400)).andExpect(jsonPath("$.title").value(Matchers.containsString("servicename")));
        // bean validation
        mockMvc.perform(get("/nodes/infoByPath").param("filePath", " "))
                .andExpect(jsonPath("$.status").value(400)).andExpect(jsonPath("$.title").value(Matchers.containsString("不能为空")));
    }

    @Test
    void thumbnailIsServedAndRevalidatedByItsETag() throws Exception {
        // Parent of the test classpath root, e.g. target when the classes sit in
        // target/test-classes. The file is written under thumbs/ there, where the /thumbs URL is
        // expected to read it from.
        String classpathRoot = FileUtil.getParent(getClass().getResource("/").getFile(), 1);
        FileUtil.writeUtf8String("thumbnail", new File(classpathRoot, "thumbs/platform-test.png"));
        // max-age=0 with public lets caches store the file but makes them revalidate it every
        // time. The ETag taken here is sent back in If-None-Match, and a match answers 304 with no
        // body.
        String eTag = mockMvc.perform(get("/thumbs/platform-test.png"))
                .andExpect(status().isOk())
                .andExpect(content().string("thumbnail"))
                .andExpect(header().string("Cache-Control", "max-age=0, public"))
                .andReturn().getResponse().getHeader("ETag");
        mockMvc.perform(get("/thumbs/platform-test.png").header("If-None-Match", eTag)).andExpect(status().isNotModified());
    }

}
