package cn.com.tallera.gismanager.servermanager.dbmanage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.com.tallera.gismanager.GisManagerTestBase;

import cn.hutool.core.io.FileUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BackupTest extends GisManagerTestBase {

    private final String name = "b" + System.nanoTime();

    @Test
    void restorePutsABackedUpFileBackWhereItWas() throws Exception {
        // a file of the node's data that backups take: <srvs>/gis/srvs/services/*
        Path service = Path.of(SRVS_PATH, "gis", "srvs", "services", name + ".xml");
        Files.createDirectories(service.getParent());
        Files.writeString(service, "first", StandardCharsets.UTF_8);
        Path thumb = Path.of(SRVS_PATH, "gis", "srvs", "data", "thumb", name + ".png");
        Files.createDirectories(thumb.getParent());
        Files.writeString(thumb, "thumb", StandardCharsets.UTF_8);

        String zip = answer(post("/backup/data").param("name", name)).getJSONObject("data").getString("downloadUri");
        assertThat(Path.of(zip)).exists();
        mockMvc.perform(get("/backup/data").param("name", name)).andExpect(jsonPath("$.data.md5").isString());

        Files.writeString(service, "changed", StandardCharsets.UTF_8);
        // a folder gone since the backup is made again
        FileUtil.del(thumb.getParent());
        mockMvc.perform(post("/backup/data/restore").param("name", name)).andExpect(jsonPath("$.data").value(true));
        assertThat(Files.readString(service, StandardCharsets.UTF_8)).isEqualTo("first");
        assertThat(thumb).hasContent("thumb");
        mockMvc.perform(post("/backup/data/restore").param("name", name + "-none")).andExpect(jsonPath("$.data").value(false));

        // every backed-up file lost: the data before the restore is backed up empty, and the files come back
        FileUtil.del(Path.of(SRVS_PATH, "gis"));
        mockMvc.perform(post("/backup/data/restore").param("name", name)).andExpect(jsonPath("$.data").value(true));
        assertThat(service).hasContent("first");
        assertThat(thumb).hasContent("thumb");

        // a file deleted before a new backup under the same name is not in it
        Files.delete(thumb);
        mockMvc.perform(post("/backup/data").param("name", name)).andExpect(jsonPath("$.data.md5").isString());
        mockMvc.perform(post("/backup/data/restore").param("name", name)).andExpect(jsonPath("$.data").value(true));
        assertThat(thumb).doesNotExist();
    }

}
