/*
 * Keeps the local service-info records in step with GIS server callbacks for a node. Saving
 * fetches the service description from the node's GIS server URI, builds a ServiceInfoEntity with
 * folder, status, type and JSON properties, and registers a resource. Updating refreshes alias,
 * description, status and properties from the server. Removal deletes the record and the service's
 * thumbnail image.
 */
package cn.com.tallera.gismanager.servermanager.callback.service;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.service.ServiceFolderService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GisServiceCallbackServiceImpl {

    @Autowired
    IGISService gisService;

    @Autowired
    ServiceInfoService serviceInfoService;

    @Autowired
    ServiceFolderService serviceFolderService;
    
    @Autowired
    ResourceService resourceService;

    /**
     * Synchronized so that concurrent callbacks within this instance cannot both pass the
     * existence check and insert twice; the transaction rolls back the record if the resource save
     * throws.
     */
    @Transactional(rollbackFor = Exception.class)
    public synchronized boolean saveService(String serviceName, String owner, Integer cid, String nodeUrl) {
        // An existing record makes the call idempotent, returning true without asking the GIS
        // server.
        ServiceInfoEntity queryEntity = serviceInfoService.getBy(serviceName, nodeUrl);
        if (queryEntity != null) {
            return true;
        }
        // The folder is the text before the first dot, so "roads.city" gives "roads"; a name with
        // no dot goes to the "{root}" folder.
        String folderName = "{root}";
        if (serviceName.contains(".")) {
            folderName = serviceName.split("\\.")[0];
        }

        URI uri = CommonUtil.getGISServerUri(nodeUrl);
        BaseServiceInfo serviceInfo = gisService.getByName(serviceName, uri);

        // The service is unknown on the node's GIS server, so nothing is stored.
        if (serviceInfo == null) {
            return false;
        }
        ServiceInfoEntity entity = new ServiceInfoEntity();
        entity.setName(serviceName);
        entity.setAlias(StrUtil.isBlank(serviceInfo.getAlias()) ? serviceName : serviceInfo.getAlias());
        entity.setNodeUrl(nodeUrl);
        entity.setFolderId(serviceFolderService.getRootIdBy(folderName));
        entity.setServiceStatus(serviceInfo.getStatus());
        entity.setServiceType(serviceInfo.getServiceType().getValue());
        entity.setDescription(serviceInfo.getDescription());
        entity.setOwner(owner);
        entity.setCid(cid);

        entity.setCreateTime(DateUtil.now());
        entity.setModifyTime(DateUtil.now());
        // The whole server-side description is stored as JSON alongside the mapped columns.
        entity.setProperty(JSON.toJSONString(serviceInfo));
        serviceInfoService.saveOrUpdate(entity);
        
        resourceService.saveEx(serviceName, serviceInfo.getServiceType().getValue(), null);
        
        return true;
    }

    /**
     * Synchronized like saveService but without a transaction; it writes through a single
     * updateById.
     */
    public synchronized boolean updateServiceProps(String serviceName, String nodeUrl) {
        URI uri = CommonUtil.getGISServerUri(nodeUrl);
        BaseServiceInfo serviceInfo = gisService.getByName(serviceName, uri);
        if (serviceInfo == null) {
            return false;
        }
        ServiceInfoEntity entity = serviceInfoService.getBy(serviceName, nodeUrl);
        if (entity == null) {
            return true;
        }
        // For an enabled record, the stored status overrides the server's and is also written into
        // the JSON properties; otherwise the server status is copied in.
        if (Boolean.TRUE.equals(entity.getEnabled())) {
            serviceInfo.setStatus(entity.getServiceStatus());
        }
        entity.setServiceStatus(serviceInfo.getStatus());
        entity.setAlias(StrUtil.isNotBlank(serviceInfo.getAlias()) ? serviceInfo.getAlias() : serviceName);
        entity.setDescription(serviceInfo.getDescription());
        entity.setProperty(JSON.toJSONString(serviceInfo));
        return serviceInfoService.updateById(entity);
    }

    public boolean removeService(String serviceName, String nodeUrl) {
        // The record is removed first, and the thumbnail deletion below runs whether or not a row
        // existed.
        serviceInfoService.removeBy(serviceName, nodeUrl);
        
        final String GIS_MANAGER_PATH = "/thumbs/";
        String currentDir = CommonUtil.currentDir(getClass());
        String path = CommonUtil.toNativePath(currentDir, GIS_MANAGER_PATH, serviceName + ".png");
        Path thumbPath = Paths.get(path).toAbsolutePath().normalize();
        // The thumbs directory is the parent of a fixed file name inside it, built the same way as
        // thumbPath so the two compare consistently.
        Path thumbsDir = Paths.get(CommonUtil.toNativePath(currentDir, GIS_MANAGER_PATH, "thumb.png"))
                .toAbsolutePath().normalize().getParent();
        // Deletes only when the normalized thumbnail path lies inside that directory; a name such
        // as "../x" normalizes to a path outside it and is skipped.
        if (thumbsDir != null && thumbPath.startsWith(thumbsDir) && !thumbPath.equals(thumbsDir)) {
            FileUtil.del(thumbPath);
        }
          
        // Always true; a missing record or file does not change the result.
        return true;
    }
}
