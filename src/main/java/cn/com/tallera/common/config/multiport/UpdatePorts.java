package cn.com.tallera.common.config.multiport;

import lombok.Data;

/**
 * Web 服务监听的端口.
 */
@Data
public class UpdatePorts {

    /** 内部 (本机 Web 服务) 的各个端口 */
    private Integer[] innerPorts;

}
