/*
 * Base connection settings shared by the database connection models: two string codes for the
 * connection kind and for create versus load, each with chained Lombok setters.
 */
package cn.com.tallera.gismanager.servermanager.model.datas;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class KqDataBaseEntity implements Serializable {
    /**
     * 保持序列化标识一致
     */
    private static final long serialVersionUID = 1L;
    /**
     * 1代表属性连接,2代表文件连接
     */
    public String conntype;
    /**
     * 1代表创建连接,2代表载入连接
     */
    public String connecttype;
}
