/*
 * Declares gis-service endpoints for browsing and changing a node's disk as a Feign client using
 * CustomFeignClientConfig. Every method takes URI or URI..., so the node can be chosen; without
 * one the load balancer picks, and paths then refer to that node's disk. download returns File, so
 * the decoder streams the body into a new temporary directory, naming the file from
 * Content-Disposition, or download when that header gives no name.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.basic.config.CustomFeignClientConfig;
import cn.com.tallera.basic.gisservice.dto.NetDirectoryDTO;
import cn.com.tallera.common.constant.GlobalConstants;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * GIS 节点的磁盘: 目录、路径检查、新建目录、上传与下载文件.
 */
@FeignClient(name = "gis-service", contextId = "fileService", path = GlobalConstants.GIS_SERVER_CONTEXT_PATH,
        configuration = CustomFeignClientConfig.class)
public interface IFileService {

    /**
     * 目录及其下一级; includeSuffix 为逗号分隔的文件后缀, filterFile 为 true 时只列目录.
     */
    @GetMapping("/manager/files/dirs")
    NetDirectoryDTO getdirs(@RequestParam(value = "filePath", required = false) String filePath,
                            @RequestParam(value = "includeSuffix", required = false) String includeSuffix,
                            @RequestParam(value = "filterFile", required = false) Boolean filterFile, URI... uris);

    /**
     * 路径存在时为 true; 不存在时节点应答错误, 即抛出 KqException.
     */
    @GetMapping("/manager/files/exist")
    boolean exist(@RequestParam("filePath") String filePath, URI... uris);

    /**
     * filePath and folderName go as form fields; the boolean result comes from a JSON true or
     * false body.
     */
    @PostMapping(value = "/manager/files/mkdirs", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    boolean mkdirs(@RequestPart("filePath") String filePath, @RequestPart("folderName") String folderName, URI... uris);

    /**
     * 上传文件 (可分块: chunks 块中的第 chunk 块) 到目录 filePath.
     */
    @PostMapping(value = "/manager/files/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    Map<String, Object> upload(@RequestPart("filePath") String filePath, @RequestPart("file") MultipartFile file,
                               @RequestPart("origSize") String origSize, @RequestPart("chunkSize") String chunkSize,
                               @RequestPart("name") String name, @RequestPart("chunks") String chunks,
                               @RequestPart("chunk") String chunk, URI... uris);

    /**
     * 下载节点上的文件, 存为本地临时文件 (同名).
     */
    @GetMapping("/manager/files/download")
    File download(@RequestParam("filePath") String filePath, URI uri);

}
