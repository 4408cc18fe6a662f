/*
 * Address, status, node alias and type of a service on one node; chained setters return the
 * instance for fluent building.
 */
package cn.com.tallera.common.model.inner;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 服务在一个节点上的地址和状态 (内部接口, 供负载均衡选择节点).
 */
@Data
@Accessors(chain = true)
public class ServiceInfoInner {

    private String host;
    private int port;
    /** running / stopped / noState */
    private String status;
    private String serviceAlias;
    private String serviceType;

}
