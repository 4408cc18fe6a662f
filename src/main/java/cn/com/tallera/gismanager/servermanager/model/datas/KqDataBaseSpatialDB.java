/*
 * Connection settings for a spatial database stored as a file, adding its path to the inherited
 * connection codes.
 */
package cn.com.tallera.gismanager.servermanager.model.datas;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class KqDataBaseSpatialDB extends KqDataBaseEntity {
    /**
     * 文件路径
     */
    public String filepath;
}
