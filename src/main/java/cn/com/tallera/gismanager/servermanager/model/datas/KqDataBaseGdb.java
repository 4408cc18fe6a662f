/*
 * Holds only the gdb path, added to the fields KqDataBaseEntity declares.
 */
package cn.com.tallera.gismanager.servermanager.model.datas;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Setters return the object, so calls can be chained.
 */
@Data
@Accessors(chain = true)
public class KqDataBaseGdb extends KqDataBaseEntity {
    /**
     * gdb路径
     */
    public String database;
}
