/*
 * Handles scale-configuration files. Upload passes an imported file to IOtherService, export asks
 * it to generate a file from a KqScaleModel and returns its path, and download fetches a named
 * file from the first registered GIS service over HTTP and streams it to the client. Each handler
 * first asks ConsulService for the GIS service list and refuses to proceed when that list is
 * empty. Download also rejects names containing a ".." path segment, stages the fetched file
 * locally under its bare name, and deletes it after streaming.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.basic.gisservice.IOtherService;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqScaleModel;
import cn.com.tallera.common.service.ConsulService;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.aspect.LoginCheck;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Api(tags = "ScaleFile")
@RequestMapping(value = "/scaleFile" ,produces = "application/json")
public class ScaleConfigController {

	@Autowired
	IOtherService otherService;
	@Autowired
	ConsulService consulService;
	
	@Autowired
	KqHttpClient kqHttpClient;
	
	/** 文件导入 **/
	@PostMapping(value = "/upload")
	@LoginCheck
	@ApiOperation("比例尺文件导入")	
	public KqRespEntity<Map<String, Object>> upload(
			@RequestParam(value = "dataFile") MultipartFile file) {
		// An empty or null service list short-circuits with an INTERNAL_SERVER_ERROR-coded
		// response rather than an exception, so the import is never attempted.
		List<String> serverList = consulService.getGisServices(true);
		if (CollUtil.isEmpty(serverList)) {
			return KqRespEntity.makeResp(KqRespCode.INTERNAL_SERVER_ERROR.getCode(), "无服务列表，无法导入文件",
					null);
		}
		// The import result is nested twice, giving a body of the form {"message": {"scale":
		// result}}.
		Map<String, Object> map = MapUtil.of("scale",otherService.importScaleConfig(file));
		return KqRespEntity.success(MapUtil.of("message",map));
	}
	
	/** 文件导出 **/
	@PostMapping(value = "/export")
	@LoginCheck
	@ApiOperation("生成比例尺文件")	
	public KqRespEntity<Map<String, Object>> export(
			@RequestBody KqScaleModel kqScaleModel) {
		List<String> serverList = consulService.getGisServices(true);
		if (CollUtil.isEmpty(serverList)) {
			return KqRespEntity.makeResp(KqRespCode.INTERNAL_SERVER_ERROR.getCode(), "无服务列表，无法生成文件",
					null);
		}
		// The path produced by the service is returned under the "message" key.
		String path = otherService.exportScaleConfig(kqScaleModel);
		return KqRespEntity.success(MapUtil.of("message",path));
	}
	
	/** 下载 **/
	@SneakyThrows
	@GetMapping(value = "/download")
	@ApiOperation("下载比例尺文件")		
	public void download(@RequestParam String filename,HttpServletResponse response)  {
		// 获取服务列表
		List<String> serverList = consulService.getGisServices(true);
		if (CollUtil.isEmpty(serverList)) {
			throw new KqException(KqRespCode.SERVICE_LIST_NOT_EXISTS);
		}
		// Checked before any URL or local path is built from the name, so a name with a ".."
		// segment never reaches the HTTP fetch.
		if (hasParentSegment(filename)) {
			throw new KqException(KqRespCode.BAD_REQUEST);
		}
		// 取第一个节点的服务地址
		String firstServerUrl = serverList.get(0);
		//url
		String url = String.format("%s%s/", firstServerUrl,GlobalConstants.GIS_SERVER_CONTEXT_PATH)+filename;
		// 本地临时文件只取文件名，避免写到当前目录之外
		String filepath = CommonUtil.toNativePath(CommonUtil.currentDir(this.getClass()),FileUtil.getName(filename));
		// The remote path keeps the full name, but the local copy uses only its last component;
		// for example, "scale/a.xml" is requested as server URL plus context path plus
		// "/scale/a.xml" and saved as "a.xml" in the current directory.
		kqHttpClient.downloadFile(url, filepath);
		File file = FileUtil.file(filepath);
		response.setHeader("Content-Type", "application/octet-stream");
		response.setContentType("application/octet-stream");
		//文件名需进行URL转码
		StringBuilder contentDisposition = new StringBuilder("attachment; filename=");
		// The attachment name is likewise only the last component of the name, URL-encoded as
		// UTF-8.
		contentDisposition.append(URLEncoder.encode(FileUtil.getName(filename), "UTF-8"));
		response.setHeader("Content-Disposition",contentDisposition.toString());
		byte[] buff = new byte[1024];
		OutputStream os = response.getOutputStream();
		BufferedInputStream bis = new BufferedInputStream(
				new FileInputStream(file));
		// Copies in 1 KB chunks, flushing after each one, until read returns -1 at end of file.
		for (int i = bis.read(buff); i != -1; i = bis.read(buff)) {
			os.write(buff, 0, i);
			os.flush();
		}
		os.close();
		bis.close();
		// The staged local copy is deleted once streaming completes and both streams are closed.
		FileUtil.del(file);
	}

	/**
	 * Reports whether the name, as given or after one URL decode, has a segment equal to ".." once
	 * trimmed, splitting on both / and \. For example, "a/%2E%2E/b" decodes to "a/../b" and gives
	 * true, "..\x" gives true, "a..b" gives false, and null gives false. A name that cannot be
	 * decoded, such as "%zz", also gives true.
	 */
	private static boolean hasParentSegment(String filename) {
		if (filename == null) {
			return false;
		}
		String decoded;
		try {
			decoded = URLDecoder.decode(filename, "UTF-8");
		} catch (Exception e) {
			return true;
		}
		// Checking both the raw and the decoded form catches literal and percent-encoded ".."
		// alike, and trim() also catches a padded segment such as " .. ".
		for (String value : new String[] { filename, decoded }) {
			for (String segment : value.split("[/\\\\]")) {
				if ("..".equals(segment.trim())) {
					return true;
				}
			}
		}
		return false;
	}
}
