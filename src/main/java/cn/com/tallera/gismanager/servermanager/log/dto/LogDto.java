package cn.com.tallera.gismanager.servermanager.log.dto;

import lombok.Data;

/**
 * 日志查询条件. 统计查询中 userName, serviceName, clientIp, serviceType 可为逗号分隔的多个值.
 */
@Data
public class LogDto {

    /** 开始时间: yyyy-MM-dd HH:mm:ss 或 10/13 位时间戳 */
    private String start;
    /** 结束时间, 格式同 start */
    private String end;
    /** 最多返回的条数 */
    private String limit;
    private String level;
    /** 关键字, 逗号分隔, 出现任一个即可 */
    private String keywords;
    /** HTTP 状态码, 只看首位 (404 查全部 4xx) */
    private String status;
    private String userName;
    private String serviceName;
    private String clientIp;
    private String serviceType;
    private String traceId;

}
