/*
 * Serves internal diagnostic and lookup endpoints. They list the service, folder and node tables,
 * compare gis-manager with the running gis-service instances, and dump JVM thread names and
 * stacks. They also deregister unhealthy Consul instances and pass token, permission and root
 * checks on to ServerManagerFuncCaller. Most results are wrapped by KqRespEntityAdapterToStandard;
 * the thread and Consul endpoints return plain maps and lists. The controller keeps no state of
 * its own, and each call reads fresh data from the injected services.
 */
package cn.com.tallera.gismanager.servermanager.inner.controller;

import cn.com.tallera.basic.gisservice.IDataCatalogService;
import cn.com.tallera.basic.gisservice.IDataService;
import cn.com.tallera.basic.gisservice.IFileService;
import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.com.tallera.common.model.KqTokenCheckResult;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.entity.ServiceFolderEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.service.ServiceFolderService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.entity.ServiceNodeEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.com.tallera.gismanager.servermanager.inner.service.GISCheckService;
import cn.com.tallera.gismanager.servermanager.services.service.ServerManagerFuncCaller;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSONObject;
import com.ecwid.consul.v1.agent.model.Service;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 对内提供接口
 * 
 */
@RestController
@RequestMapping("/inner/gismanager")
@Api(value = "crud", tags = "crud接口")
public class gisManagerInnerController {
	
	@Autowired
	ServiceInfoService serviceInfoService;
	@Autowired
	ServiceFolderService serviceFolderService;
	@Autowired
	ServiceNodeService serviceNodeService;
	@Autowired
	GISCheckService gisCheckService;
	@Autowired
	IGISService gisService;
	@Autowired
	KqConsulClient kqConsulClient;
	@Autowired
	IFileService fileService;
	@Autowired
	IDataCatalogService dataCatalogService;
	@Autowired
	IDataService dataService;
	@Autowired
	ServerManagerFuncCaller serverManagerFuncCaller;
	
	
	/**
	 * Each of the three list endpoints wraps whatever the matching service's list() returns in a
	 * success response, with no parameters to narrow it.
	 */
	@GetMapping(value = "/infolist")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "infolist", notes = "")
	public KqRespEntityAdapterToStandard<KqRespEntity<List<ServiceInfoEntity>>> getInfoList(){
		return KqRespEntityAdapterToStandard.adapterTo(
				KqRespEntity.success(serviceInfoService.list()));
	}

	@GetMapping(value = "/folderlist")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "infolist", notes = "")
	public KqRespEntityAdapterToStandard<KqRespEntity<List<ServiceFolderEntity>>> getFolderList(){
		return KqRespEntityAdapterToStandard.adapterTo(
				KqRespEntity.success(serviceFolderService.list()));
	}
	
	@GetMapping(value = "/nodelist")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "infolist", notes = "")
	public KqRespEntityAdapterToStandard<KqRespEntity<List<ServiceNodeEntity>>> getNodeList(){
		return KqRespEntityAdapterToStandard.adapterTo(
				KqRespEntity.success(serviceNodeService.list()));
	}
	
	
	/**
	 * Runs the same comparison that GISCheckService's background monitor repeats. Each call
	 * queries Consul and then every healthy gis-service instance, so its cost grows with the
	 * number of instances.
	 */
	@GetMapping(value = "/servicesamecheck")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "servicesamecheck", notes = "")
	public KqRespEntityAdapterToStandard<KqRespEntity<Map<String, Object>>> serviceSameCheck(){
		return KqRespEntityAdapterToStandard.adapterTo(
				KqRespEntity.success(gisCheckService.serviceSameCheck()));
	}
	

	@GetMapping(value = "/getthreadinfo")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "getthreadinfo", notes = "")
	public Map<String, List<String>> getThreadInfo(@RequestParam(required = false) String name) {
		// Keys are thread names, so threads that share a name collapse into one entry, and the
		// last one iterated wins.
		Map<String, List<String>> map = MapUtil.newHashMap();
		for(Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// Only the literal string "null" selects every thread; otherwise names match
			// case-insensitively. If the parameter is omitted, name is null,
			// equalsIgnoreCase(null) is false for every thread, and an empty map is returned.
			if("null".equals(name) || e.getKey().getName().equalsIgnoreCase(name)) {
				List<String> info = ListUtil.list(false);
				// Each stack frame is rendered with StackTraceElement.toString, giving class,
				// method, file and line as one string, with the innermost frame first.
				for(StackTraceElement element : e.getValue()) {
					info.add(element.toString());
				}
				map.put(e.getKey().getName(), info);
			}
		}
		return map;
	}
	
	@GetMapping(value = "/getthreadname")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "getthreadname", notes = "")
	public List<String> getThreadName(@RequestParam(required = false) String name) {
		List<String> names = ListUtil.list(false);
		for(Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// Uses the same selection rule as getThreadInfo, so "null" lists all threads and an
			// omitted name lists none.
			if("null".equals(name) || e.getKey().getName().equalsIgnoreCase(name)) {
				names.add(e.getKey().getName());
			}
		}
		// Names are sorted alphabetically before returning. Because this is a list, threads with
		// the same name appear once per thread.
		return names.stream().sorted().collect(Collectors.toList());
		
	}
	
	@GetMapping(value = "/clearbadservice")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "clearbadservice", notes = "")
	public List<Service> clearBadService(){
		// Collects every instance that gets deregistered, so the response shows exactly what was
		// removed.
		List<Service> ss = ListUtil.list(false);
		List<Service> services = kqConsulClient.getAllInstances();
		for(Service service : services) {
			// Health is asked of Consul one instance id at a time. Instances that report healthy
			// are kept, and every other instance is deregistered and added to the result.
			if(kqConsulClient.isInstanceHealthy(service.getId()))
				continue;
			kqConsulClient.deregisterService(service.getId());
			ss.add(service);
		}
		return ss;
	}

	@GetMapping(value = "/userinfo")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "userinfo", notes = "令牌对应的用户")
	public KqRespEntityAdapterToStandard<KqRespEntity<KqTokenCheckResult>> getUserInfoByToken(@RequestParam String authToken,
			@RequestParam(required = false) String cip) {
		// Validation of the token and the optional client address is done entirely by
		// ServerManagerFuncCaller; this endpoint only wraps its response.
		return KqRespEntityAdapterToStandard.adapterTo(serverManagerFuncCaller.getUserInfoByToken(authToken, cip));
	}

	@GetMapping(value = "/service/check")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "service check", notes = "用户能否查看服务详情")
	public KqRespEntityAdapterToStandard<KqRespEntity<KqTokenCheckResult>> check(@RequestParam String serviceName,
			@RequestParam(required = false) String cip) {
		// 按请求的令牌 (ua_token, 否则 authToken 参数) 缓存与回答
		String authToken = RequestDataThreadLocalUtil.get().getUaToken();
		// The token passed here comes from the per-request thread-local data, not from a request
		// parameter. RequestDataThreadLocalUtil.get() must return a populated object, otherwise
		// the getUaToken call above throws.
		return KqRespEntityAdapterToStandard.adapterTo(serverManagerFuncCaller.check(authToken, serviceName, cip));
	}

	@GetMapping(value = "/user/isroot")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "isroot", notes = "是否超级管理员")
	public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> isRootUser(@RequestParam String token,
			@RequestParam(required = false) String cloginName) {
		// cloginName is optional and reaches ServerManagerFuncCaller as null when absent.
		return KqRespEntityAdapterToStandard.adapterTo(serverManagerFuncCaller.isRootUser(token, cloginName));
	}

	@GetMapping(value = "/service/anonymous-permission")
	@ApiOperationSupport(order = 10)
	@ApiOperation(value = "anonymous permission", notes = "服务的匿名访问权限")
	public KqRespEntityAdapterToStandard<KqRespEntity<JSONObject>> getAnonymousPermission(@RequestParam String serviceName) {
		// Takes only a service name and reads no token, leaving the permission lookup to
		// ServerManagerFuncCaller.
		return KqRespEntityAdapterToStandard.adapterTo(serverManagerFuncCaller.getAnonymousPermission(serviceName));
	}

}
