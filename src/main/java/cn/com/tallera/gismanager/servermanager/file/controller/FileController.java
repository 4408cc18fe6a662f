/*
 * Serves REST endpoints under /network that list directories, check whether a path exists, create
 * folders and upload files on GIS server nodes. Each node-based method first resolves the
 * requested aliases to a server list through the node service. If that list is empty, it throws
 * NODE_NOT_AVAILABLE. Otherwise it turns a chosen server address into a one-element URI array and
 * hands that array to the file service. Only the path check walks every server in the list; the
 * listing, mkdir and upload endpoints use the first entry. The bigdata listing skips node
 * resolution entirely, and every result is wrapped with KqRespEntityAdapterToStandard.success.
 */
package cn.com.tallera.gismanager.servermanager.file.controller;

import cn.com.tallera.basic.gisservice.IFileService;
import cn.com.tallera.basic.gisservice.dto.NetDirectoryDTO;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.com.tallera.gismanager.servermanager.services.service.BigDataManagerImpl;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Validated
@RestController
@Api(tags = "GisManager")
@RequestMapping(value = "/network", produces = "application/json")
public class FileController {

	@Autowired
	ServiceNodeService nodeBaseService;
	@Autowired
	IFileService fileService;
	@Autowired
	BigDataManagerImpl bigDataManager;

	@GetMapping(value = "/disk/getDirectory")
	@ApiOperation("查询服务器磁盘列表")
	public KqRespEntityAdapterToStandard<KqRespEntity<Object>> getDiskDirectory(
			@ApiParam("节点别名列表") @RequestParam(required = false) String nodeAliases,
			@ApiParam("磁盘路径") @RequestParam(required = false) String filePath,
			@ApiParam("文件后缀") @RequestParam(required = false) String includeSuffix,
			@ApiParam("是否过滤文件") @RequestParam(defaultValue = "false") Boolean filterFile) {
		// The alias string is split on commas, so "a,b" becomes ["a","b"]; a blank or missing
		// value passes null to the node service instead of an empty list.
		List<String> nodeAliasArray = StrUtil.isNotBlank(nodeAliases) ? StrUtil.split(nodeAliases, ',') : null;
		List<String> validServerList = this.nodeBaseService.getUrlWithOnline(nodeAliasArray);
		// CollUtil.isEmpty is true for both null and empty lists, so this guard is what keeps
		// get(0) below from failing.
		if (CollUtil.isEmpty(validServerList))
			throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
		// Only the first resolved server is queried, so listings from any other nodes are not
		// gathered.
		NetDirectoryDTO entity = this.fileService.getdirs(filePath, includeSuffix, filterFile,
				new URI[] { CommonUtil.getGISServerUri(validServerList.get(0)) });
		return KqRespEntityAdapterToStandard.success(entity);
	}

	@GetMapping(value = "/bigdata/disk/getDirectory")
	@ApiOperation("查询服务器磁盘列表")
	public KqRespEntityAdapterToStandard<KqRespEntity<Object>> getDiskDirectoryOfBigdata(
			@ApiParam("节点别名列表") @RequestParam(required = false) String nodeAliases,
			@ApiParam("磁盘路径") @RequestParam(required = false) String filePath,
			@ApiParam("文件后缀") @RequestParam(required = false) String includeSuffix,
			@ApiParam("是否过滤文件") @RequestParam(defaultValue = "false") Boolean filterFile) {
		// This endpoint delegates straight to the big data manager without resolving nodes or
		// checking their availability.
		NetDirectoryDTO entity = bigDataManager.getDirectory(filePath, includeSuffix, filterFile);
		return KqRespEntityAdapterToStandard.success(entity);
	}

	@GetMapping(value = "/disk/checkFilePath")
	@ApiOperation("校验路径是否在节点中存在")
	public KqRespEntityAdapterToStandard<KqRespEntity<Map<String, Object>>> checkFilePath(
			@RequestParam(required = false) List<String> nodeAliases, @RequestParam String filePath) {
		// Here Spring binds nodeAliases directly as a list, so no manual comma split is needed.
		List<String> validServerList = this.nodeBaseService.getUrlWithOnline(nodeAliases);
		if (CollUtil.isEmpty(validServerList))
			throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
		// The result starts out as true and is overwritten only when some server's check throws.
		Map<String, Object> map = MapUtil.of("resultBool", true);
		for (String server : validServerList) {
			try {
				// A failed check is seen only as a thrown KqException; any other exception type
				// propagates out of the endpoint.
				this.fileService.exist(filePath, new URI[] { CommonUtil.getGISServerUri(server) });
			} catch (KqException e) {
				map.put("resultBool", false);
				// The message is prefixed with the server address, so server "node1" failing with
				// "not found" gives resultMsg "node1 not found".
				map.put("resultMsg", String.format("%s %s", server, e.getMessage()));
				// The loop stops at the first failing server, so the remaining servers are not
				// checked and only one failure is reported.
				break;
			}
		}
		return KqRespEntityAdapterToStandard.success(map);
	}

	@PostMapping("/disk/mkdirs")
	KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> mkdirs(@RequestParam(required = false) List<String> nodeAliases,
			@RequestParam String filePath, @RequestParam String folderName) {
		List<String> validServerList = this.nodeBaseService.getUrlWithOnline(nodeAliases);
		if (CollUtil.isEmpty(validServerList))
			throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
		// The folder is created on the first resolved server only.
		boolean flag = this.fileService.mkdirs(filePath, folderName,
				new URI[] { CommonUtil.getGISServerUri(validServerList.get(0)) });
		return KqRespEntityAdapterToStandard.success(flag);
	}

	@PostMapping(value = { "/folder/disk/uploadFile" }, consumes = { "multipart/form-data" })
	@ApiOperation("向指定目录上传文件")
	public KqRespEntityAdapterToStandard<KqRespEntity<Map<String, Object>>> uploadFile(
			@ApiParam("节点别名列表") @RequestParam(required = false) List<String> nodeAliases,
			@ApiParam("指定目录路径") @RequestParam String filePath, @RequestPart("file") MultipartFile file,
			String origSize, String chunkSize, String name, String chunks, String chunk) {
		List<String> validServerList = this.nodeBaseService.getUrlWithOnline(nodeAliases);
		if (CollUtil.isEmpty(validServerList))
			throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
		// The chunk values are passed on unchanged as strings, together with the multipart file,
		// to the first resolved server.
		Map<String, Object> result = this.fileService.upload(filePath, file, origSize, chunkSize, name, chunks, chunk,
				new URI[] { CommonUtil.getGISServerUri(validServerList.get(0)) });
		return KqRespEntityAdapterToStandard.success(result);
	}
}
