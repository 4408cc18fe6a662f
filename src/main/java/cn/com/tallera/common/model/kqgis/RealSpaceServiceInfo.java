/*
 * 3D service variant that inherits the map cache settings and adds an integer type field.
 */
package cn.com.tallera.common.model.kqgis;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 三维服务 (RealSpaceService)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class RealSpaceServiceInfo extends MapServiceInfo {

    private Integer type;

}
