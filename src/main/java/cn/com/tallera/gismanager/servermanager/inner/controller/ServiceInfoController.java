/*
 * Answers internal lookups by service name. Both endpoints read the matching records through
 * ServiceInfoService.getBy. One maps every record to its host, port, status, alias and type; the
 * other returns the owner of the first record.
 */
package cn.com.tallera.gismanager.servermanager.inner.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.inner.ServiceInfoInner;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.URLUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/service")
@Api("内部调用查询服务相关属性接口")
public class ServiceInfoController {

	@Autowired
	ServiceInfoService serviceInfoService;

	
	/**
	 * 查询服务节点和状态信息
	 */
	@GetMapping(value = "/serviceInfoInner")
	@ApiOperation(value = "查询服务节点和状态信息")
	public KqRespEntity<List<ServiceInfoInner>> serviceInfoInner(@RequestParam String serviceName) {
		List<ServiceInfoEntity> services = serviceInfoService.getBy(serviceName);
		List<ServiceInfoInner> result = new ArrayList<>();
		// When nothing matches, the loop is skipped and an empty list still comes back as a
		// success response, not as an error.
		if(CollUtil.isNotEmpty(services)) {
			services.forEach(s -> {
				// Host and port are parsed from the stored node URL. URI.getPort returns -1 when
				// the URL has no explicit port, and that -1 is passed on to the caller unchanged.
				URI uri = URLUtil.toURI(s.getNodeUrl());
				ServiceInfoInner si = new ServiceInfoInner().setStatus(s.getServiceStatus());
				si.setServiceAlias(s.getAlias()).setServiceType(s.getServiceType());
				result.add(si.setHost(uri.getHost()).setPort(uri.getPort()));
			});
		}
		return KqRespEntity.success(result);
	}
	
	/**
	 * 查询服务所有者
	 */
	@GetMapping(value = "/nodeOwner")
	@ApiOperation(value = "查询服务所有者")
	public KqRespEntity<String> getServiceOwner(@RequestParam String serviceName) {
		List<ServiceInfoEntity> services = serviceInfoService.getBy(serviceName);
		// Only the first record's owner is read, so any further matches are ignored. No match at
		// all yields an empty string as a success rather than a failure.
		String owner = CollUtil.isEmpty(services)? "": services.get(0).getOwner();
		return KqRespEntity.success(owner);
	}
	
}
