package cn.com.tallera.common.model.kqgis;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 单个实体服务 (非聚合、共享、大数据服务)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class EntitySingleServiceInfo extends BaseServiceInfo {

    /** 数据来源类型: 3 地图, 5 数据, 6 三维, 7 网络分析, 8 标绘 */
    private Integer dataSourceType;
    /** 是否支持分布式切图 */
    private boolean hasDistributedCache;

}
