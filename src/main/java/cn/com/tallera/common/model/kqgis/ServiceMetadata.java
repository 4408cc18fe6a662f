/*
 * Metadata record of a shared service. When isCommonService is true and there is no serviceType,
 * BaseServiceInfo.parse builds a CommonServiceInfo, whose name then comes from serviceName.
 */
package cn.com.tallera.common.model.kqgis;

import cn.com.tallera.common.model.kqgis.dto.CapabilityInfo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * 服务元数据. 共享服务的 service_info.property 保存的就是它.
 */
@Data
public class ServiceMetadata {

    private String serviceName;
    @JSONField(name = "isCommonService")
    @JsonProperty("isCommonService")
    private boolean commonService;
    private List<CapabilityInfo> capbilities;

}
