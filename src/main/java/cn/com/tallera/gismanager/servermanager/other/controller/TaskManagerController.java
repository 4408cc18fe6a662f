/*
 * Handles /taskmanager requests marked with @LoginCheck. Adding a task is passed straight to
 * ServerMappingService. Listing tasks goes to GISManagerService as a paged query, and the result
 * is wrapped in a success response.
 */
package cn.com.tallera.gismanager.servermanager.other.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.response.PageList;
import cn.com.tallera.gismanager.servermanager.aspect.LoginCheck;
import cn.com.tallera.gismanager.servermanager.dbmanage.task.dto.TaskDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.task.entity.TaskEntity;
import cn.com.tallera.gismanager.servermanager.services.service.GISManagerService;
import cn.com.tallera.gismanager.servermanager.services.service.ServerMappingService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 任务管理
 */
@Validated
@RestController
@Api(tags = "ServerManager")
@RequestMapping(value = "/taskmanager", produces = MediaType.APPLICATION_JSON_VALUE)
public class TaskManagerController {

    @Autowired
    GISManagerService gisManagerService;
    @Autowired
    ServerMappingService serverMappingService;

    @PostMapping("/add")
    @ApiOperation("新增任务")
    @LoginCheck
    public KqRespEntity<Boolean> addTask(TaskDTO taskVO) {
        // The Boolean from addTask is returned as the response data without further checks.
        return KqRespEntity.success(serverMappingService.addTask(taskVO));
    }

    @GetMapping("/list")
    @ApiOperation("获取任务管理列表")
    @LoginCheck
    public KqRespEntity<PageList<TaskEntity>> getTaskManagerList(TaskDTO taskVO) {
        // Missing paging values are filled in on the DTO before the query, so a request with
        // neither value asks for page 1 with 10 entries. Values the caller sends, including a
        // pageSize sent alone, are kept as given.
        if (taskVO.getPageNum() == null) {
            taskVO.setPageNum(1);
        }
        if (taskVO.getPageSize() == null) {
            taskVO.setPageSize(10);
        }
        return KqRespEntity.success(gisManagerService.getTaskManagerList(taskVO));
    }
}
