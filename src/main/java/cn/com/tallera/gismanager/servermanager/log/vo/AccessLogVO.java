/*
 * Holds one access-log row; Lombok's @Data generates its accessors, including the getDatetime that
 * LogCommon requires. Each @Excel annotation gives the field's header key, column position from 1
 * to 13 and width when easypoi exports rows to a spreadsheet.
 */
package cn.com.tallera.gismanager.servermanager.log.vo;

import cn.afterturn.easypoi.excel.annotation.Excel;
import lombok.Data;

import java.io.Serializable;

@Data
public class AccessLogVO implements Serializable, LogCommon {

    private static final long serialVersionUID = 1L;

    @Excel(name = "instance.name", orderNum = "1", width = 15)
    private String instanceName;

    @Excel(name = "user.name", orderNum = "2", width = 15)
    private String remote_user;

    @Excel(name = "user.service.name", orderNum = "3", width = 15)
    private String service;

    @Excel(name = "client.ip", orderNum = "4", width = 15)
    private String remote_addr;

    @Excel(name = "request.url", orderNum = "5", width = 30)
    private String request;

    @Excel(name = "method", orderNum = "6", width = 15)
    private String request_method;

    @Excel(name = "status.code", orderNum = "7", width = 15)
    private String status;

    @Excel(name = "status.str", orderNum = "8", width = 15)
    private String status_str;

    @Excel(name = "service.type", orderNum = "9", width = 15)
    private String service_type;

    @Excel(name = "interface.type", orderNum = "10", width = 15)
    private String interface_type;

    /**
     * Kept as text, so it is exported exactly as received.
     */
    @Excel(name = "time", orderNum = "11", width = 25)
    private String datetime;

    /**
     * A Long, so it may be null and then leaves its cell empty.
     */
    @Excel(name = "elapsed.time", orderNum = "12", width = 15)
    private Long elapsed_time;

    @Excel(name = "traceid", orderNum = "13", width = 25)
    private String traceid;

}
