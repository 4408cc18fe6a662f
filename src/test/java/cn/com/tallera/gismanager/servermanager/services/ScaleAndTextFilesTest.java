/*
 * Tests two file round trips. In the first, a scale file is uploaded, exported and downloaded
 * again. In the second, a list of lines is exported to a text file and parsed back. The scale test
 * needs registered nodes and root's token, while the text test sends no token. The exported path
 * is the only handle for the download, and a path that climbs out with "../" is refused.
 */
package cn.com.tallera.gismanager.servermanager.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import java.nio.charset.StandardCharsets;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class ScaleAndTextFilesTest extends GisManagerTestBase {

    /**
     * The three scales arrive out of order, so the upload answer shows the reordering:
     * 591658710.9, then 100000.0, then 5000.0, largest first.
     */
    private static final String SCALES = "{\"scalemode\":1,\"scales\":[{\"scale\":5000},{\"scale\":591658710.9},{\"scale\":100000}]}";

    @Test
    void scaleFileIsImportedAndAnExportedOneDownloaded() throws Exception {
        registerNodes();
        String token = login("root", "root@123");
        mockMvc.perform(multipart("/scaleFile/upload").file(new MockMultipartFile("dataFile", "scales.json", "application/json",
                        SCALES.getBytes(StandardCharsets.UTF_8))).with(token(token)))
                .andExpect(jsonPath("$.data.message.scale.scales[*].scale", Matchers.contains(591658710.9, 100000.0, 5000.0)));

        // Exports the same scales. The data.message of the answer is the file path that the
        // download takes.
        String path = answer(post("/scaleFile/export").with(token(token)).contentType(MediaType.APPLICATION_JSON).content(SCALES))
                .getJSONObject("data").getString("message");
        String file = mockMvc.perform(get("/scaleFile/download").param("filename", path))
                .andExpect(header().string("Content-Disposition", Matchers.startsWith("attachment")))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The downloaded file contains an entry with id 2 and still carries the 5000 scale.
        assertThat(file).contains("\"id\":2", "5000");
        // Putting "../" in front of a valid export path gets 400 instead of the file.
        mockMvc.perform(get("/scaleFile/download").param("filename", "../" + path)).andExpect(jsonPath("$.status").value(400));
    }

    @Test
    void linesAreExportedToATextFileAndReadBack() throws Exception {
        // Both the Chinese file name and the Chinese line must survive the round trip. The body is
        // taken as raw bytes, so parseTxt reads exactly what was exported.
        byte[] text = mockMvc.perform(post("/network/exportTxt").param("fileName", "路线").contentType(MediaType.APPLICATION_JSON)
                        .content("[\"1,2\",\"中文\"]"))
                .andExpect(header().string("Content-Disposition", Matchers.containsString(".txt")))
                .andReturn().getResponse().getContentAsByteArray();
        mockMvc.perform(multipart("/network/parseTxt").file(new MockMultipartFile("txtFile", "lines.txt", "text/plain", text)))
                .andExpect(jsonPath("$.data", Matchers.contains("1,2", "中文")));
    }

}
