/*
 * Lets node listings mix services and folders, told apart by isFolder.
 */
package cn.com.tallera.common.model.kqgis;

/**
 * 节点服务列表中的一项: 服务或文件夹
 */
public interface KqBaseService {

    String getName();

    boolean isFolder();

}
