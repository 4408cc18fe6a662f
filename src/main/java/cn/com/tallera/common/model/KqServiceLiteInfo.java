/*
 * Per-node status row for one service. ConsulService fills name, addr, ip and port from the node
 * URL, and aliasName and status from the node itself.
 */
package cn.com.tallera.common.model;

import java.util.List;

import lombok.Data;

/**
 * 服务在一个在线节点上的简要信息. 节点上没有该服务时 status 为 NotExists.
 */
@Data
public class KqServiceLiteInfo {

    private String name;
    private String aliasName;
    /** 节点地址 */
    private String addr;
    private String ip;
    private Integer port;
    private String status;
    /** 节点别名 */
    private String nodeName;
    private List<String> nodeTags;
    private Integer resourceId;

}
