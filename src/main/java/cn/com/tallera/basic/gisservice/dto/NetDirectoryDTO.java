package cn.com.tallera.basic.gisservice.dto;

import java.util.List;

import lombok.Data;

/**
 * 节点 (或大数据服务器) 磁盘上的一个目录或文件; 查询目录时 children 为其下一级的目录与文件.
 */
@Data
public class NetDirectoryDTO {

    private String name;
    /** 完整路径 */
    private String path;
    private boolean directory;
    private List<NetDirectoryDTO> children;

}
