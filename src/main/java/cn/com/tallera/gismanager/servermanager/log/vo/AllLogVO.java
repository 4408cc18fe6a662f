/*
 * Holds one row of the combined log view, with accessors generated by @Data and the getDatetime
 * that LogCommon requires. The @Excel annotations place ten fields in columns, starting with tid,
 * each with its own header key and width for easypoi export.
 */
package cn.com.tallera.gismanager.servermanager.log.vo;

import cn.afterturn.easypoi.excel.annotation.Excel;
import lombok.Data;

import java.io.Serializable;

@Data
public class AllLogVO implements Serializable, LogCommon {

    private static final long serialVersionUID = 1L;

    @Excel(name = "tid", orderNum = "1", width = 30)
    private String tid;

    @Excel(name = "instance.name", orderNum = "2", width = 15)
    private String instanceName;

    @Excel(name = "client.ip", orderNum = "3", width = 15)
    private String remote_addr;

    @Excel(name = "user.name", orderNum = "4", width = 15)
    private String remote_user;

    @Excel(name = "service.name", orderNum = "5", width = 18)
    private String service;

    @Excel(name = "request.url", orderNum = "6", width = 25)
    private String request;

    @Excel(name = "method", orderNum = "7", width = 10)
    private String request_method;

    @Excel(name = "status.code", orderNum = "8", width = 15)
    private String status;

    @Excel(name = "time", orderNum = "9", width = 15)
    private String datetime;

    @Excel(name = "elapsed.time", orderNum = "10", width = 15)
    private Long elapsed_time;

}
