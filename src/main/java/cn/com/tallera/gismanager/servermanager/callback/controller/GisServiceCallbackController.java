/*
 * REST endpoints under /v2/cluster through which cluster nodes report changes to GIS services and
 * service folders, with nodeUrl naming the reporting node. Service calls go to
 * GisServiceCallbackServiceImpl and folder calls go to ServiceFolderService. Each endpoint wraps
 * its boolean outcome in a successful KqRespEntity, so a false result still arrives as a success
 * response that carries false.
 */
package cn.com.tallera.gismanager.servermanager.callback.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.gismanager.servermanager.callback.service.GisServiceCallbackServiceImpl;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.service.ServiceFolderService;

import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/v2/cluster", produces = { MediaType.APPLICATION_JSON_VALUE })
public class GisServiceCallbackController {

    @Autowired
    GisServiceCallbackServiceImpl gisServiceCallbackService;

    @Autowired
    ServiceFolderService serviceFolderService;

    @PostMapping("/services")
    @ApiOperation(value = "保存服务")
    public KqRespEntity<Boolean> saveService(
            @RequestParam String serviceName, 
            @RequestParam String owner, 
            @RequestParam Integer cid, 
            @RequestParam String nodeUrl) {
        // Returns true when the service is already recorded for this node, and false when the
        // node's GIS server does not know the name.
        return KqRespEntity.success(gisServiceCallbackService.saveService(serviceName, owner, cid, nodeUrl));
    }

    @PutMapping("/services/props")
    @ApiOperation(value = "更新服务属性")
    public KqRespEntity<Boolean> updateServiceProps(
            @RequestParam String serviceName, 
            @RequestParam String nodeUrl) {
        // A service with no local record still yields true; false means the GIS server could not
        // find it.
        return KqRespEntity.success(gisServiceCallbackService.updateServiceProps(serviceName, nodeUrl));
    }

    @DeleteMapping("/services")
    @ApiOperation(value = "删除服务")
    public KqRespEntity<Boolean> removeService(
            @RequestParam String serviceName, 
            @RequestParam String nodeUrl) {
        // The service layer always returns true here, so the response carries true whenever no
        // exception is raised.
        return KqRespEntity.success(gisServiceCallbackService.removeService(serviceName, nodeUrl));
    }

    @PostMapping("/folders")
    public KqRespEntity<Boolean> addFolder(@RequestParam String folderName, @RequestParam(required = false) String aliasName, @RequestParam(required = false) String description, @RequestParam String nodeUrl) {
        Integer folderId = serviceFolderService.save(folderName, aliasName, description, nodeUrl);
        // The save returns the folder id; null or a non-positive id such as 0 is reported as
        // false, and an id such as 7 as true.
        return KqRespEntity.success(folderId != null && folderId > 0);
    }

    @PutMapping("/folders")
    public KqRespEntity<Boolean> updateFolder(@RequestParam String folderName, @RequestParam(required = false) String aliasName, @RequestParam(required = false) String description) {
        // Folders are matched here without a nodeUrl, unlike the add and remove endpoints.
        return KqRespEntity.success(serviceFolderService.updateBy(folderName, aliasName, description));
    }

    @DeleteMapping("/folders")
    public KqRespEntity<Boolean> removeFolder(@RequestParam String folderName, @RequestParam String nodeUrl) {
        return KqRespEntity.success(serviceFolderService.removeBy(folderName, nodeUrl));
    }

}
