/*
 * REST controller under /mongodb/config for MongoDB configuration records. It inherits its edit
 * endpoints from BaseEditController, which gets its data access through getService. It adds a
 * lookup endpoint that passes the path segment to the service.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.mongodbconfig.controller;

import cn.com.tallera.gismanager.servermanager.dbmanage.controller.BaseEditController;
import cn.com.tallera.gismanager.servermanager.dbmanage.mongodbconfig.entity.MongodbConfigEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.mongodbconfig.service.MongodbConfigService;

import com.baomidou.mybatisplus.extension.service.IService;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags="MongodbConfig")
@RequestMapping(name = "mongodbConfig", value = "/mongodb/config")
public class MongodbConfigController extends BaseEditController<MongodbConfigEntity> {
    @Autowired
    MongodbConfigService mongodbConfigService;

    /**
     * Supplies the injected MongodbConfigService to the base controller as its IService.
     */
    @Override
    public IService<MongodbConfigEntity> getService() {
        return mongodbConfigService;
    }

    @ApiOperationSupport(order = 20)
    @GetMapping("/{serviceName}")
    @ApiImplicitParam(name = "serviceName",value = "服务名称")
    @ApiOperation(value = "获取数据（服务名称）",notes = "根据服务名称获取数据")
    public MongodbConfigEntity getByServiceName(@PathVariable("serviceName") String serviceName) {
        return mongodbConfigService.getByServiceName(serviceName);
    }
}
