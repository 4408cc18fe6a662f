/*
 * REST endpoints under /backup that create, restore and look up data backups by name, delegating
 * each call to BackupInfoService. A request without name is rejected by Spring before the service
 * runs.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.backup.controller;

import cn.com.tallera.gismanager.servermanager.dbmanage.backup.entity.BackupInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.backup.service.BackupInfoService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据备份与还原
 */
@RestController
@Api(tags = "Backup")
@RequestMapping(name = "backupInfo", value = "/backup")
public class BackupInfoController {

    @Autowired
    BackupInfoService backupInfoService;

    @PostMapping("/data")
    @ApiOperation(value = "数据备份")
    public BackupInfoEntity backup(@ApiParam(value = "备份名") @RequestParam String name) {
        return backupInfoService.backup(name);
    }

    @PostMapping("/data/restore")
    @ApiOperation(value = "数据还原")
    public Boolean restore(@ApiParam(value = "备份名") @RequestParam String name) {
        // The service's Boolean is returned as the body unchanged.
        return backupInfoService.restore(name);
    }

    @GetMapping("/data")
    @ApiOperation(value = "获取备份记录")
    public BackupInfoEntity getByName(@ApiParam(value = "备份名") @RequestParam String name) {
        return backupInfoService.getByName(name);
    }

}
