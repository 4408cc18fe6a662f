/*
 * Registers a REST controller under /cache that produces JSON and is tagged Cache for Swagger. Its
 * only member is an injected IKanqCacheFacade, and it declares no request handlers.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.common.cache.IKanqCacheFacade;

import io.swagger.annotations.Api;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 缓存接口
 */
@RestController
@Api(tags = "Cache")
@RequestMapping(value = "/cache", produces = "application/json")
public class CacheController {

    @Autowired
    IKanqCacheFacade kanqCacheFacade;

}
