/*
 * Folder entry for node listings with names, timestamps, a service count and the service types it
 * holds; isFolder is fixed to true.
 */
package cn.com.tallera.common.model.kqgis;

import java.util.List;

import lombok.Data;

/**
 * 服务文件夹, 带其下的服务类型
 */
@Data
public class KqFolder implements KqBaseService {

    private String name;
    private String alias;
    private String aliasEn;
    private String description;
    private String folderType;
    private String createTime;
    private String modifyTime;
    private Integer serviceCount;
    private List<KqServiceType> serviceType;

    @Override
    public boolean isFolder() {
        return true;
    }

}
