/*
 * Serves the service-folder endpoints under /services: listing folders, and creating, deleting and
 * modifying one folder by name. Every endpoint delegates to the injected ServiceFolderManager. The
 * three write endpoints carry LoginCheck and pass the manager's result through
 * processClusterResponse from BaseController. The listing endpoint carries no LoginCheck and turns
 * an empty result into an error instead of an empty success.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.common.anno.constraint.KqNotBlank;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.gismanager.controller.BaseController;
import cn.com.tallera.gismanager.servermanager.aspect.LoginCheck;
import cn.com.tallera.gismanager.servermanager.services.service.ServiceFolderManager;
import cn.hutool.core.map.MapUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@Api(tags = { "ServerManager" })
@RequestMapping(value = "/services", produces = MediaType.APPLICATION_JSON_VALUE)
public class ServiceCatalogController extends BaseController {

    @Autowired
    ServiceFolderManager folderManager;

    // The folder name has no binding annotation, so Spring treats it as an optional query
    // parameter and passes null to getFolderList when it is absent.
    @GetMapping("/folders")
    @ApiOperation(value = "获取目录列表", notes = "从 redis 中查询目录列表，登录用户和匿名用户都能看到所有的目录，不做权限过滤")
    public KqRespEntity<Map<String, Object>> getFolders(@ApiParam("文件夹名称") String foldername) {
        Map<String, Object> map = folderManager.getFolderList(foldername);
        // MapUtil.isEmpty is true for both a null map and an empty one, so either case ends in
        // FOLDER_NO_DATA rather than a success with no data.
        if (MapUtil.isEmpty(map)) {
            throw new KqException(KqRespCode.FOLDER_NO_DATA);
        }
        return KqRespEntity.success(map);
    }

    // Only name is required, and KqNotBlank rejects a blank value through the class-level
    // Validated method validation; aliasname and description may be null.
    @LoginCheck
    @PostMapping("/folder")
    @ApiOperation(value = "创建目录（在“用户服务目录”下创建子目录）", notes = "在集群中所有 server 节点下都创建")
    public KqRespEntity<String> createFolder(@ApiParam("目录名称") @RequestParam @KqNotBlank(field = "name") String name,
                                             @ApiParam("目录别名") String aliasname,
                                             @ApiParam("目录描述") String description) {
        // The fourth argument to createFolder is always null from this endpoint.
        return processClusterResponse(folderManager.createFolder(name, aliasname, description, null));
    }

    @DeleteMapping("/folder")
    @ApiOperation(value = "删除目录", notes = "在所有集群节点删除目录")
    @LoginCheck
    public KqRespEntity<String> deleteFolder(@RequestParam("name") String name) {
        return processClusterResponse(folderManager.deleteFolder(name));
    }

    // Name and aliasname must be present as request parameters, but nothing at this layer checks
    // that they are non-blank; description may be omitted.
    @PutMapping("/folder")
    @ApiOperation(value = "修改服务目录", notes = "在所有集群节点修改目录")
    @LoginCheck
    public KqRespEntity<String> setFolder(@ApiParam("目录名称") @RequestParam String name,
                                          @ApiParam("目录别名") @RequestParam String aliasname,
                                          @ApiParam("目录描述") @RequestParam(required = false) String description) {
        return processClusterResponse(folderManager.modifyFolder(name, aliasname, description));
    }
}
