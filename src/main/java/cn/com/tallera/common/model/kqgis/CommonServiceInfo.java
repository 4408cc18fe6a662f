/*
 * Shared-service variant whose constructor fixes serviceType to COMMON_SERVICE. It holds the
 * capability list under the key capbilities, the same spelling ServiceMetadata uses, so metadata
 * JSON maps onto it.
 */
package cn.com.tallera.common.model.kqgis;

import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.model.kqgis.dto.CapabilityInfo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 共享服务, 由元数据 (ServiceMetadata) 的能力列表构成
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class CommonServiceInfo extends BaseServiceInfo {

    public CommonServiceInfo() {
        setServiceType(ServiceType.COMMON_SERVICE);
    }

    private List<CapabilityInfo> capbilities;

}
