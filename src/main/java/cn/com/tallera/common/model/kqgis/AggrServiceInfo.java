/*
 * Service-group variant of BaseServiceInfo. Its constructor sets its own serviceType to
 * AGGR_SERVICE, and it adds a guid, a WMTS URL and the list of member services. Field annotations
 * keep the JSON names wmts_url and isAggrServiceGroup for both fastjson and Jackson.
 */
package cn.com.tallera.common.model.kqgis;

import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.model.kqgis.dto.AggrSubServiceInfo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 聚合服务 (服务组)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class AggrServiceInfo extends BaseServiceInfo {

    public AggrServiceInfo() {
        setServiceType(ServiceType.AGGR_SERVICE);
    }

    private String guid;
    @JSONField(name = "wmts_url")
    @JsonProperty("wmts_url")
    private String wmtsUrl;
    @JSONField(name = "isAggrServiceGroup")
    @JsonProperty("isAggrServiceGroup")
    private boolean aggrServiceGroup;
    /** 子服务 */
    private List<AggrSubServiceInfo> services;

}
