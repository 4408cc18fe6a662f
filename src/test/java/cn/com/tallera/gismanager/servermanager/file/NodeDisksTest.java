/*
 * Drives the node disk endpoints through MockMvc. One node gets a folder, which is then found
 * through the directory listing. A file is uploaded into it in two chunks and listed, and the
 * folder path is checked on one node and then on two. registerNodes() from the base class runs
 * before every test, as every request here names its nodes by alias. The folder name carries
 * System.nanoTime(), which keeps the folders of separate test instances apart on the node's disk.
 */
package cn.com.tallera.gismanager.servermanager.file;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import java.nio.charset.StandardCharsets;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class NodeDisksTest extends GisManagerTestBase {

    /**
     * JUnit builds a new instance for each test method, so each test has its own value. The tests
     * use it as a folder name and, with a leading slash, as a path.
     */
    private final String folder = "data" + System.nanoTime();

    @BeforeEach
    void nodesRegistered() throws Exception {
        registerNodes();
    }

    /**
     * Builds one part of a ten-byte upload of roads.csv into the test folder on node1, declared as
     * two chunks of five bytes. The caller's text should be five UTF-8 bytes to match those sizes:
     * "id,a\n" and "b,c\n\n" are five each.
     */
    private MockHttpServletRequestBuilder chunk(int chunk, String text) {
        return multipart("/network/folder/disk/uploadFile").file(new MockMultipartFile("file", "blob", "application/octet-stream",
                        text.getBytes(StandardCharsets.UTF_8)))
                .param("nodeAliases", "node1").param("filePath", "/" + folder).param("name", "roads.csv").param("origSize", "10")
                .param("chunkSize", "5").param("chunks", "2").param("chunk", String.valueOf(chunk));
    }

    @Test
    void folderIsMadeAndAFileUploadedInChunksIsListed() throws Exception {
        mockMvc.perform(post("/network/disk/mkdirs").param("nodeAliases", "node1").param("filePath", "/").param("folderName", folder))
                .andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(get("/network/disk/getDirectory").param("nodeAliases", "node1").param("filterFile", "true"))
                .andExpect(jsonPath("$.data.children[*].name", Matchers.hasItem(folder)));
        // Two aliases joined by a comma are checked for a 200 status only, not for what is listed.
        mockMvc.perform(get("/network/disk/getDirectory").param("nodeAliases", "node1," + NODE2_ALIAS).param("filterFile", "true"))
                .andExpect(jsonPath("$.status").value(200));

        // the second part first: the file is complete once both have come
        mockMvc.perform(chunk(1, "b,c\n\n")).andExpect(jsonPath("$.data.complete").value(false));
        // Part 0 arriving last completes the file. The reported size 10 is the two five-byte parts
        // together and equals origSize.
        mockMvc.perform(chunk(0, "id,a\n")).andExpect(jsonPath("$.data.complete").value(true))
                .andExpect(jsonPath("$.data.size").value(10));
        // Filtering the folder by the csv suffix must give exactly the one uploaded file, by its
        // full path.
        mockMvc.perform(get("/network/disk/getDirectory").param("nodeAliases", "node1").param("filePath", "/" + folder)
                        .param("includeSuffix", "csv"))
                .andExpect(jsonPath("$.data.children[*].path", Matchers.contains("/" + folder + "/roads.csv")));
    }

    @Test
    void pathIsCheckedOnEveryNodeNamed() throws Exception {
        // The result is not checked here; the path checks below assert that the folder exists.
        mockMvc.perform(post("/network/disk/mkdirs").param("nodeAliases", "node1").param("filePath", "/").param("folderName", folder));
        // With only node1 named, the folder is found. The next request passes both aliases as two
        // values of one parameter, not comma-joined. It expects the failure message to begin with
        // node 2's URL, which tells which node lacks the path.
        mockMvc.perform(get("/network/disk/checkFilePath").param("nodeAliases", "node1").param("filePath", "/" + folder))
                .andExpect(jsonPath("$.data.resultBool").value(true));
        // node 2 has no such folder
        mockMvc.perform(get("/network/disk/checkFilePath").param("nodeAliases", "node1", NODE2_ALIAS).param("filePath", "/" + folder))
                .andExpect(jsonPath("$.data.resultBool").value(false))
                .andExpect(jsonPath("$.data.resultMsg").value(Matchers.startsWith(nodeUrl(NODE2))));
    }

}
