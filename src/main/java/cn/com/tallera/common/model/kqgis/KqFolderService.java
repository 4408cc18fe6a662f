/*
 * Folder entry that holds its services directly as children; isFolder always returns true rather
 * than reading a stored flag.
 */
package cn.com.tallera.common.model.kqgis;

import java.util.List;

import lombok.Data;

/**
 * 节点服务列表中的文件夹, children 为其下的服务
 */
@Data
public class KqFolderService implements KqBaseService {

    private String name;
    private String alias;
    private String description;
    private List<BaseServiceInfo> children;

    @Override
    public boolean isFolder() {
        return true;
    }

}
