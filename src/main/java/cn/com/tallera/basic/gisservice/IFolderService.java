/*
 * Declares gis-service endpoints to list, add, delete and update service folders as a Feign client
 * using CustomFeignClientConfig. Each method takes one URI: a node root sends the call there,
 * while null or NONE_URI lets the load balancer pick a node.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.basic.config.CustomFeignClientConfig;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.model.kqgis.KqFolder;

import java.net.URI;
import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestPart;

/**
 * GIS 节点上的服务文件夹.
 */
@FeignClient(name = "gis-service", contextId = "folderService", path = GlobalConstants.GIS_SERVER_CONTEXT_PATH,
        configuration = CustomFeignClientConfig.class)
public interface IFolderService {

    /**
     * The list is decoded by fastjson into KqFolder items.
     */
    @GetMapping("/manager/folders")
    List<KqFolder> get(URI uri);

    /**
     * Add and update send the same three form fields; only the endpoint differs.
     */
    @PostMapping(value = "/manager/folders/add", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean add(@RequestPart("folderName") String folderName, @RequestPart("aliasName") String aliasName,
                @RequestPart("description") String description, URI uri);

    @PostMapping(value = "/manager/folders/delete", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean delete(@RequestPart("folderName") String folderName, URI uri);

    @PostMapping(value = "/manager/folders/update", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean update(@RequestPart("folderName") String folderName, @RequestPart("aliasName") String aliasName,
                   @RequestPart("description") String description, URI uri);

}
