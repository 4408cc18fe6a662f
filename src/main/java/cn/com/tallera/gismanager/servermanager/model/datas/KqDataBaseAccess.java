/*
 * Connection settings for a database read from an mdb file, adding its path to the inherited
 * connection codes.
 */
package cn.com.tallera.gismanager.servermanager.model.datas;

import lombok.Data;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Data
public class KqDataBaseAccess extends KqDataBaseEntity {
    /**
     * mdb文件路径
     */
    public String filepath;
}
