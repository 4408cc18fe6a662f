/*
 * Big-data service variant that adds the platform service id, image and vector cache flags, and
 * metadata URLs. getInstance builds an empty instance typed from a string through ServiceType.get.
 */
package cn.com.tallera.common.model.kqgis;

import cn.com.tallera.common.enums.ServiceType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 大数据服务 (dataflow / geocoding)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class BigDataServiceInfo extends BaseServiceInfo {

    /** 大数据平台上的服务 id (resource.big_data_service_id) */
    private String bigDataServiceId;
    private boolean hasImageCache;
    private boolean hasVectorCache;
    private String metaDataViewUrl;
    private String getMetaDataUrl;

    public static BigDataServiceInfo getInstance(String serviceType) {
        BigDataServiceInfo info = new BigDataServiceInfo();
        info.setServiceType(ServiceType.get(serviceType));
        return info;
    }

}
