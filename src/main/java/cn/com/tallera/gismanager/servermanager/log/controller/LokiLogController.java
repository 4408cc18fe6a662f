/*
 * Exposes GET endpoints under /log that pass their parameters to LokiLogServiceImpl and wrap each
 * result in KqRespEntity.success; none of them builds a query itself. Every endpoint except the
 * trace and upms ones requires logType. The export endpoint differs from the rest: it writes a
 * spreadsheet straight to the servlet response instead of returning JSON.
 */
package cn.com.tallera.gismanager.servermanager.log.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.gismanager.servermanager.log.dto.LogDto;
import cn.com.tallera.gismanager.servermanager.log.service.LokiLogServiceImpl;
import cn.com.tallera.gismanager.servermanager.log.vo.LogCommon;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 日志查询、统计与导出 (Loki), 用户中心的操作日志
 */
@RestController
@Api(tags = "log")
@RequestMapping(value = "/log", produces = MediaType.APPLICATION_JSON_VALUE)
public class LokiLogController {

    /**
     * Injected by Spring, and every endpoint delegates to this one service.
     */
    @Autowired
    LokiLogServiceImpl lokiLogService;

    /**
     * LogDto carries no annotation, so Spring binds its fields from query parameters of the same
     * name, for example ?limit=100&keywords=a,b.
     */
    @GetMapping("/list")
    @ApiOperation("根据参数查询日志")
    public KqRespEntity<List<LogCommon>> getLogByParam(LogDto logDto, @ApiParam("日志类型") @RequestParam String logType) {
        return KqRespEntity.success(lokiLogService.getLogByParam(logDto, logType));
    }

    /**
     * traceId is taken from the path, so a request needs no other parameter.
     */
    @GetMapping("/trace/{traceId}")
    @ApiOperation("根据traceId查询日志")
    public KqRespEntity<List<LogCommon>> selectLogByTraceId(@PathVariable String traceId) {
        return KqRespEntity.success(lokiLogService.selectLogByTraceId(traceId));
    }

    /**
     * Takes separate parameters instead of a LogDto, so the names are startTime and endTime rather
     * than start and end. userNames, serviceNames and serviceSourceType are optional and arrive as
     * null when absent.
     */
    @GetMapping("/request/count")
    @ApiOperation("请求次数统计")
    public KqRespEntity<Map<String, Object>> requestCount(@RequestParam(required = false) String userNames,
                                                          @RequestParam String startTime, @RequestParam String endTime,
                                                          @RequestParam(required = false) String serviceNames,
                                                          @RequestParam String logType,
                                                          @RequestParam(required = false) String serviceSourceType) {
        return KqRespEntity.success(lokiLogService.requestCount(userNames, startTime, endTime, serviceNames, logType, serviceSourceType));
    }

    /**
     * groupType is passed on as given, and this method does not check it against hour, day or
     * month.
     */
    @GetMapping("/request/count/time")
    @ApiOperation("按时间 (hour/day/month) 统计请求次数")
    public KqRespEntity<List<Map<String, Object>>> requestCountByTime(LogDto logDto, @RequestParam String logType,
                                                                      @RequestParam String groupType) {
        return KqRespEntity.success(lokiLogService.requestCountByTime(logDto, logType, groupType));
    }

    /**
     * groupName is not checked here either, and goes to the service unchanged.
     */
    @GetMapping("/request/count/group")
    @ApiOperation("按用户名、服务类型或服务名统计请求次数")
    public KqRespEntity<List<Map<String, Object>>> requestServiceByGroupName(LogDto logDto, @RequestParam String logType,
                                                                             @RequestParam String groupName) {
        return KqRespEntity.success(lokiLogService.requestServiceByGroupName(logDto, logType, groupName));
    }

    @GetMapping("/request/count/service")
    @ApiOperation("服务的请求次数统计")
    public KqRespEntity<List<Map<String, Object>>> requestServiceCount(LogDto logDto, @RequestParam String logType) {
        return KqRespEntity.success(lokiLogService.requestServiceCount(logDto, logType));
    }

    /**
     * Returns void because it writes to the response itself.
     */
    @GetMapping("/export")
    @ApiOperation("日志导出")
    public void logExcelExport(LogDto logDto, @RequestParam String logType, HttpServletResponse response) throws IOException {
        // When the service returns null, nothing is written, and the client gets an empty body
        // with the default status.
        Map<String, Object> export = lokiLogService.logExcelExport(logDto, logType);
        if (export != null) {
            // This is the .xlsx media type, matching the suffix added to the file name. The map
            // must also hold a POI Workbook under workbook, or the cast below fails after these
            // headers are set.
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            // The title and suffix are URL-encoded, which turns spaces into plus signs: a title of
            // app log gives app+log.xlsx, and a missing title gives null.xlsx.
            response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(export.get("title") + ".xlsx", "UTF-8"));
            ((Workbook) export.get("workbook")).write(response.getOutputStream());
        }
    }

    @GetMapping("/upms")
    @ApiOperation("用户中心的操作日志")
    public KqRespEntity<Page> getUpmsLog(@RequestParam Map<String, Object> params) {
        // The raw Page is returned as the service builds it, with no conversion here.
        return KqRespEntity.success(lokiLogService.getUpmsLog(params));
    }

}
