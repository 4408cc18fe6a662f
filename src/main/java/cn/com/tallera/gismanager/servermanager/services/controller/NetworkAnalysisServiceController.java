/*
 * Offers two text helpers under /network. One turns a JSON array of strings into a downloadable
 * .txt attachment with one line per element. The other reads an uploaded text file back into a
 * list of lines. Both use the platform line separator held in LINE_SEPARATOR, for joining on
 * export and for splitting on import.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.util.CommonUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Validated
@RestController
@Api(tags = "GisManager")
@RequestMapping(value = "/network", produces = "application/json")
public class NetworkAnalysisServiceController {

    @Autowired
    KqConsulClient kqConsulClient;


    /**
     * Read once at class load; on Windows this is "\r\n", on most other systems "\n".
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");


    @SneakyThrows
    @PostMapping("/exportTxt")
    @ApiOperation("导出txt文件")
    public void exportTxt(HttpServletResponse response, @ApiParam("文件名称") @RequestParam String fileName, @ApiParam("导出内容") @RequestBody List<String> contents) {
        response.setContentType("text/plain");
        StringBuilder name = new StringBuilder("attachment; filename=");
        // The file name is URL-encoded as UTF-8 so non-ASCII names survive in the header, and
        // ".txt" is appended after encoding, so the name "路网" becomes "%E8%B7%AF%E7%BD%91.txt".
        name.append(URLEncoder.encode(fileName, "UTF-8")).append(".txt");
        response.setHeader("Content-Disposition", name.toString());
        StringBuilder text = new StringBuilder();
        try {
            ServletOutputStream outStr = response.getOutputStream();
            BufferedOutputStream buff = new BufferedOutputStream(outStr);
            // A null or empty list skips the loop and an empty attachment is written; otherwise
            // each element is followed by a separator, so ["a","b"] yields "a", separator, "b",
            // separator.
            if (CollUtil.isNotEmpty(contents)) {
                contents.forEach(content -> {
                    text.append(content).append(LINE_SEPARATOR);
                });
            }
            buff.write(text.toString().getBytes(StandardCharsets.UTF_8));
            // Flushing pushes the buffered bytes to the servlet stream; any exception in this
            // block is only printed, and the headers set above stay in place.
            buff.flush();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    @SneakyThrows
    @PostMapping(value = "/parseTxt", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ApiOperation("解析txt文件")
    public KqRespEntity<List<String>> parseTxt(@ApiParam("文件") @RequestParam MultipartFile txtFile) {
        String serverUploadFilePath = CommonUtil.currentDir(NetworkAnalysisServiceController.class) + File.separatorChar + "uploadfile";
        // The upload is staged in a temporary file with a .tmp suffix so it can be read line by
        // line through Files.lines.
        File file = File.createTempFile(serverUploadFilePath + txtFile.getName(), ".tmp");
        List<String> lineLists = ListUtil.toList();
        try (InputStream inputStream = txtFile.getInputStream();
             Stream<String> linesStream = Files.lines(Paths.get(file.getPath()))
        ) {
            FileUtils.copyInputStreamToFile(inputStream, file);
            // Files.lines already splits on line terminators; each line is split again on
            // LINE_SEPARATOR and the pieces are flattened into one list.
            lineLists = linesStream.flatMap(line -> Arrays.stream(line.split(LINE_SEPARATOR)))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // On an I/O failure the message is printed and the list as it stands, initially empty,
            // is still returned as a success.
            System.out.println(e.getMessage());
        } finally {
            // The temporary file is deleted whether reading succeeded or not.
            file.delete();
        }
        return KqRespEntity.success(lineLists);
    }

}
