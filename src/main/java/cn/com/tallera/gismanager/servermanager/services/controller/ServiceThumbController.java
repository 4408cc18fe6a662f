/*
 * Handles service thumbnails under /services. One endpoint has ThumbManager generate a thumbnail
 * and passes its cluster result through processClusterResponse; the other replaces a thumbnail
 * with an uploaded image. The upload path checks the file extension against a configurable
 * whitelist and requires both the service's resource record and an edit permission on it. It then
 * either writes the image to a local thumbs directory and rewrites the stored big-data service
 * info, or hands the upload to ThumbManager for other services. Both endpoints carry LoginCheck.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.common.enums.KqServiceTypeEnum;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.BigDataServiceInfo;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.FileUtils;
import cn.com.tallera.gismanager.controller.BaseController;
import cn.com.tallera.gismanager.servermanager.aspect.LoginCheck;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoParam;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.services.service.BigDataManagerImpl;
import cn.com.tallera.gismanager.servermanager.services.service.ThumbManager;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Validated
@RestController
@Api(tags = { "ServerManager" })
@RequestMapping(value = "/services", produces = MediaType.APPLICATION_JSON_VALUE)
public class ServiceThumbController extends BaseController {

    // A comma-separated list of extensions. It is split without trimming and compared
    // case-sensitively, so entries must have no spaces, and an upload named photo.PNG is rejected
    // under the default list.
    @Value("${thumb.white-list:gif,jpg,jpeg,bmp,png,psd}")
    private String thumbWhiteList;

    @Autowired
    ThumbManager thumbManager;

    @Autowired
    BigDataManagerImpl bigDataManager;

    @Autowired
    ServiceInfoService serviceInfoService;

    @Autowired
    ResourceService resourceService;

    @Autowired
    ResourcePermissionService resourcePermissionService;

    @LoginCheck
    @PostMapping("/thumb")
    @ApiOperation(value = "创建缩略图", notes = "在所有集群节点生成缩略图")
    public KqRespEntity<String> createThumb(@ApiParam("服务名") @RequestParam("name") String serviceName) {
        return processClusterResponse(thumbManager.createThumb(serviceName));
    }

    // Checks run in a fixed order: image format first, then resource existence, then edit
    // permission, so a bad format is rejected before any lookup. SneakyThrows covers the
    // IOException from reading the upload.
    @SneakyThrows
    @LoginCheck
    @PostMapping(value = "/thumbedit")
    @ApiOperation(value = "编辑缩略图")
    public KqRespEntity<String> thumbedit(@ApiParam("服务名（带目录名）") @RequestParam String serviceName,
                                          @RequestPart("thumbfile") MultipartFile thumbfile,
                                          @ApiParam("是否是大数据服务")
                                          @RequestParam Boolean isBigData) {
        List<String> thumbs = Arrays.stream(thumbWhiteList.split(",")).collect(Collectors.toList());
        // FileUtil.getSuffix returns the extension without the dot, e.g. "jpg" for "a.jpg", which
        // matches the form of the whitelist entries.
        String suffix = FileUtil.getSuffix(thumbfile.getOriginalFilename());
        if(!thumbs.contains(suffix)){
            throw new KqException(KqRespCode.BAD_REQUEST, "不支持的图片格式");
        }
        // 校验是否拥有该服务的编辑权限
        ResourceEntity resource = resourceService.getByServiceName(serviceName);
        if (resource == null) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "no resource!");
        }
        // A false result from the edit check ends the request with BAD_REQUEST naming the service.
        boolean isPermission = resourcePermissionService.check(resource.getId(), "edit");
        if (!isPermission) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("当前角色没有 编辑 -> %s 服务缩略图的权限！", serviceName));
        }
        // isBigData is the caller's claim; the big-data branch confirms it by querying stored info
        // for this name, restricted to the two big-data type descriptions.
        if (isBigData) {
            ServiceInfoParam param = new ServiceInfoParam().setServiceType(ListUtil.toList(KqServiceTypeEnum.BIGDATASTREAM_SERVICE.getDesc(), KqServiceTypeEnum.BIGDATAGEO_SERVICE.getDesc())).setServiceName(serviceName);
            List<BaseServiceInfo> bigDataServices = serviceInfoService.getKqServiceBy(param);
            if (CollUtil.isEmpty(bigDataServices)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("大数据服务[%s]不存在！", serviceName));
            }
            // Only the first match is used, and it is cast to BigDataServiceInfo.
            BigDataServiceInfo service = (BigDataServiceInfo) bigDataServices.get(0);
            // The image is stored as the service name plus its suffix, in a thumbs folder under
            // the directory CommonUtil.currentDir gives for this class; for service roads and
            // upload a.png, the target is thumbs/roads.png.
            String thumbFilePath = CommonUtil.currentDir(this.getClass()) + File.separatorChar + "thumbs";
            String thumbFileName = serviceName + "." + suffix;
            final File targetFile = FileUtil.file(thumbFilePath, thumbFileName);
            // Stored info changes only when no file with that name exists yet. Uploading roads.jpg
            // after roads.png sets a new file name and URL; a second roads.png leaves the info
            // alone, since its name and URL are unchanged, and only the file write runs.
            if (!targetFile.exists()) {
                service.setThumbFileName(thumbFileName);
                service.setThumbUrl(bigDataManager.getServiceThumbsUrl(thumbFileName));
                // Every stored row for this service gets the same fastjson serialization of the
                // updated info in its property field.
                List<ServiceInfoEntity> bigDataServiceRows = serviceInfoService.getBigDataServiceBy(serviceName);
                bigDataServiceRows.forEach(serviceInfoEntity -> {
                    serviceInfoEntity.setProperty(JSON.toJSONString(service));
                    serviceInfoService.updateById(serviceInfoEntity);
                });
            }
            // The upload is written in both cases, after any metadata update.
            FileUtils.inputstreamToFile(thumbfile.getInputStream(), targetFile);
            return KqRespEntity.SUCCESS;
        }else {
            // Non-big-data services are handled entirely by ThumbManager.thumbedit, with the
            // cluster result passed through processClusterResponse.
            return processClusterResponse(thumbManager.thumbedit(serviceName, thumbfile));
        }
    }

}
