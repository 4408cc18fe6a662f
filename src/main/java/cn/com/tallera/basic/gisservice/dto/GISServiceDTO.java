package cn.com.tallera.basic.gisservice.dto;

import cn.com.tallera.common.model.kqgis.CommonServiceInfo;
import cn.com.tallera.common.model.kqgis.KqBaseService;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 节点上的服务列表 (IGISService.get). services 中根目录的服务直接列出, 文件夹为 KqFolderService ("folder": true),
 * 其下的服务在 children 中; 调用方会向 services 中追加 (聚合服务), 故为可变列表.
 */
@Data
public class GISServiceDTO {

    private List<KqBaseService> services = new ArrayList<>();
    /** 共享服务 */
    private List<CommonServiceInfo> commonServices = new ArrayList<>();

}
