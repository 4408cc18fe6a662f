/*
 * Calls a big-data streaming and geosearch server over HTTP and builds the URLs that point at its
 * data flow (live stream) and reverse geocoding services. Two base addresses are used: basicUrl,
 * read from CommonUtil once at startup in init, prefixes the view, proxy and thumbnail URLs, while
 * the injected bigDataUrl prefixes direct calls to the big-data server. Every request goes through
 * get or post, which parse the JSON reply and pass it to respCheck, so callers receive only
 * replies that passed the success check and otherwise get a KqException. The get…Url methods only
 * format strings and send no request. Methods that use basicUrl depend on init having run first.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.basic.gisservice.dto.NetDirectoryDTO;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.util.CommonUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BigDataManagerImpl {

	private static final Logger log = LoggerFactory.getLogger(BigDataManagerImpl.class);
	
	/**
	 * Null until init runs; after that it is the prefix for every view, proxy and thumbnail URL
	 * built here.
	 */
	private String basicUrl;

	/**
	 * Falls back to an empty string when the property is unset; init then only logs a warning and
	 * startup continues.
	 */
	@Value("${BIG_DATA_SERVER:}")
	private String bigDataUrl;
	
	/**
	 * Read only through getBigDataUrlOut; no request in this class uses it.
	 */
	@Value("${BIG_DATA_SERVER_OUT:}")
	private String bigDataUrlOut;
	
	@Autowired
	KqHttpClient kqHttpClient;
	
	@PostConstruct
	public void init() {
		// Runs once after injection, so basicUrl is filled before any other method of the bean can
		// be called.
		this.basicUrl = CommonUtil.getGISServerUri();
		// A blank address is logged, not rejected, so later calls are still attempted with it.
		if(StrUtil.isBlank(bigDataUrl)) {
			log.warn("未获取大数据服务地址");
		}
	}
	
	/**
	 * The second placeholder takes the whole query string, which getDirectory builds and
	 * URL-encodes as a single value.
	 */
	public final String GET_DIRECTORY_URL = 					"%s/streaming/folder/disk/getDirectory?%s";
	
	/**
	 * In the dataflow templates, the manager paths take a stream id, and the services paths take a
	 * service name; the methods below fill the VIEW and PROXY templates from basicUrl and the rest
	 * from bigDataUrl.
	 */
	public final String DATAFLOW_PUBLISH_URL = 					"%s/streaming/rest/manager/dataflow/publish";
	public final String DATAFLOW_METADATA_VIEW_URL = 			"%s/serverPage/BigDataStreamService.html?name=%s";
	public final String DATAFLOW_METADATA_PROXY_URL = 			"%s/bigdata/streaming/rest/services/%s/dataflow/getmetadata";
	public final String DATAFLOW_PROXY_URL = 					"%s/bigdata/streaming/rest/services/%s/dataflow";
	public final String DATAFLOW_METADATA_URL = 				"%s/streaming/rest/services/%s/dataflow/getmetadata";
	public final String DATAFLOW_URL = 							"%s/streaming/rest/services/%s/dataflow";
	public final String DATAFLOW_DELETE_URL = 					"%s/streaming/rest/manager/dataflow/delete?streamid=%s";
	public final String DATAFLOW_START_URL = 					"%s/streaming/rest/manager/dataflow/start?streamid=%s";
	public final String DATAFLOW_STOP_URL = 					"%s/streaming/rest/manager/dataflow/stop?streamid=%s";
	public final String DATAFLOW_STATE_URL = 					"%s/streaming/rest/manager/dataflow/state?streamid=%s&type=1";
	public final String DATAFLOW_METHOD_LIST_URL = 				"%s/streaming/rest/services/%s/dataflow/methodlist";
	public final String DATAFLOW_EMULATOR_ADD_URL = 			"%s/streaming/api/emulator/add?streamId=%s";
	public final String DATAFLOW_EMULATOR_DELETE_URL = 			"%s/streaming/api/emulator/del?streamId=%s";
	public final String DATAFLOW_EMULATOR_URL = 				"%s/streaming/api/emulator/config?streamId=%s";
	public final String DATAFLOW_HEALTH_URL = 					"%s/streaming/rest/manager/dataflow/health";
	
	/**
	 * The geocoding templates follow the same split as the dataflow ones; their delete path takes
	 * a serviceid parameter.
	 */
	public final String GEOCODING_PUBLISH_URL = 				"%s/geosearch/rest/manager/geocoding/publish";
	public final String GEOCODING_METADATA_VIEW_URL = 			"%s/serverPage/BigDataGeoService.html?name=%s";
	public final String GEOCODING_METADATA_PROXY_URL = 			"%s/bigdata/geosearch/rest/services/%s/geocoding/getmetadata";
	public final String GEOCODING_PROXY_URL = 					"%s/bigdata/geosearch/rest/services/%s/geocoding";
	public final String GEOCODING_METADATA_URL = 				"%s/geosearch/rest/services/%s/geocoding/getmetadata";
	public final String GEOCODING_URL = 						"%s/geosearch/rest/services/%s/geocoding";
	public final String GEOCODING_DELETE_URL = 					"%s/geosearch/rest/manager/geocoding/delete?serviceid=%s";
	public final String GEOCODING_METHOD_LIST_URL = 			"%s/geosearch/rest/services/%s/geocoding/methodlist";
	public final String GEOCODING_HEALTH_URL = 					"%s/geosearch/rest/manager/geocoding/health";
	
	public final String SERVICE_THUMBS_URL = 					"%s/%s/thumbs/%s";	// basicUrl + instName + "/thumbs/" + thumbFileName
	
	public String getBigDataUrl() {
		return bigDataUrl;
	}
	
	public String getBigDataUrlOut() {
		return bigDataUrlOut;
	}
	
	/*****************************************************************************************************
	 * 目录
	 ****************************************************************************************************/
	public NetDirectoryDTO getDirectory(String filePath, String includeSuffix, Boolean filterFile) {
		// Blank arguments become empty values and a null filterFile becomes false, so a call with
		// all nulls sends "filePath=&filterFile=false&includeSuffix=" before encoding.
		StringBuilder body = new StringBuilder();
		body.append("filePath=").append(StrUtil.isBlank(filePath) ? "" : filePath);
		body.append("&filterFile=").append(Boolean.TRUE.equals(filterFile) ? "true" : "false");
		body.append("&includeSuffix=").append(StrUtil.isBlank(includeSuffix) ? "" : includeSuffix);
		// The reply's "result" field holds JSON as text, so it is parsed a second time and mapped
		// to NetDirectoryDTO with fastjson.
		JSONObject jsonObject = this.get(String.format(GET_DIRECTORY_URL, bigDataUrl, URLUtil.encode(body.toString())));
		return JSON.toJavaObject(JSON.parseObject(jsonObject.getStr("result")), NetDirectoryDTO.class);
	}
	
	
	
	/*****************************************************************************************************
	 * 直播流
	 ****************************************************************************************************/
    /**
     * 直播流 - 发布（大数据）
     * 
     * @param body
     * @return
     */
	public String dataflowPublish(String body) {
		JSONObject jsonObject = this.post(String.format(DATAFLOW_PUBLISH_URL, bigDataUrl), body);
		// The id sits nested at content.serviceid; if that path is absent, this method returns
		// null instead of throwing.
		Object serviceId = jsonObject.getByPath("content.serviceid");
		return serviceId == null ? null : serviceId.toString();
	}

    /**
     * 直播流 - 元数据查看 - 模板（服务器）
     * 
     * @param serviceName
     * @return
     */
	public String getDataflowMetadataViewUrl(String serviceName) {
		return String.format(DATAFLOW_METADATA_VIEW_URL, basicUrl, serviceName);
	}

    /**
     * 直播流 - 元数据代理（服务器）
     * 
     * @param serviceName
     * @return
     */
	public String getDataflowMetadataProxyUrl(String serviceName) {
		return String.format(DATAFLOW_METADATA_PROXY_URL, basicUrl, serviceName);
	}

    /**
     * 直播流 - 代理（服务器）
     * 
     * @param serviceName
     * @return
     */
	public String getDataflowProxyUrl(String serviceName) {
		return String.format(DATAFLOW_PROXY_URL, basicUrl, serviceName);
	}

    /**
     * 直播流 - 元数据（大数据）
     * 
     * @param serviceName
     * @return
     */
	public String getDataflowMetadataUrl(String serviceName) {
		return String.format(DATAFLOW_METADATA_URL, bigDataUrl, serviceName);
	}

    /**
     * 直播流 - 元数据-服务url
     * 
     * @param serviceName
     * @return
     */
	public String getDataflowUrl(String serviceName) {
		return String.format(DATAFLOW_URL, bigDataUrl, serviceName);
	}

    /**
     * 直播流 - 删除（大数据）
     * 
     * @param serviceId
     * @return
     */
	public String dataflowDelete(String serviceId) {
		// respCheck has already thrown on failure, so the message returned here comes only from a
		// successful reply.
		return this.get(String.format(DATAFLOW_DELETE_URL, bigDataUrl, serviceId)).getStr("message");
	}

    /**
     * 直播流 - 启动（大数据）
     * 
     * @param serviceId
     * @return
     */
	public String dataflowStart(String serviceId) {
		return this.get(String.format(DATAFLOW_START_URL, bigDataUrl, serviceId)).getStr("message");
	}

    /**
     * 直播流 - 停止（大数据）
     * 
     * @param serviceId
     * @return
     */
	public String dataflowStop(String serviceId) {
		return this.get(String.format(DATAFLOW_STOP_URL, bigDataUrl, serviceId)).getStr("message");
	}

    /**
     * 直播流 - 运行状况-查询服务（大数据）
     * 
     * @param serviceId
     * @return
     */
	public String dataflowState(String serviceId) {
		// Any failure is swallowed and reported as an empty string, including a transport error or
		// a KqException from respCheck, so callers cannot tell an unreachable server from an empty
		// state.
		try {
			return this.get(String.format(DATAFLOW_STATE_URL, bigDataUrl, serviceId)).getStr("content");
		} catch (Exception e) {
			return "";
		}
	}

    /**
     * 直播流 - 运行状况-查询发布流服务中组件列表（大数据）
     * 
     * @param serviceName
     * @return
     */
	public String getDataflowMethodListUrl(String serviceName) {
		return String.format(DATAFLOW_METHOD_LIST_URL, bigDataUrl, serviceName);
	}

    /**
     * 直播流 - 运行情况 - 模拟数据源-添加数据源（大数据）
     * 
     * @param serviceId
     * @param body
     */
	public void dataflowEmulatorAdd(String serviceId, String body) {
		// The reply body is discarded; a failed call still throws through post and respCheck.
		this.post(String.format(DATAFLOW_EMULATOR_ADD_URL, bigDataUrl, serviceId), 
				body);
	}

    /**
     * 直播流 - 运行情况 - 模拟数据源-删除数据源（大数据）
     * 
     * @param serviceId
     */
	public void dataflowEmulatorDelete(String serviceId) {
		this.get(String.format(DATAFLOW_EMULATOR_DELETE_URL, bigDataUrl, serviceId));
	}

    /**
     * 直播流 - 运行情况 - 模拟数据源-获取数据源目录（大数据）
     * 
     * @param serviceId
     * @return
     */
	public String dataflowEmulator(String serviceId) {
		try {
			JSONObject jsonObject = this.get(String.format(DATAFLOW_EMULATOR_URL, bigDataUrl, serviceId));
			// Reads the nested path content.emulator.filerecord.path; a missing path or any
			// failure yields an empty string.
			Object path = jsonObject.getByPath("content.emulator.filerecord.path");
			return path == null ? "" : path.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public String getDataflowHealthUrl() {
		return String.format(DATAFLOW_HEALTH_URL, bigDataUrl);
	}

	/*****************************************************************************************************
	 * 逆地址解析
	 ****************************************************************************************************/
    /**
     * 逆地址解析 - 发布（大数据）
     * 
     * @param body
     * @return
     */
	public String geocodingPublish(String body) {
		// Unlike dataflowPublish, the whole "content" field is returned as a string, not a nested
		// id.
		JSONObject response = post(String.format(GEOCODING_PUBLISH_URL, bigDataUrl), body);
		return response.getStr("content");
	}

    /**
     * 逆地址解析 - 元数据查看
     * 
     * @param serviceName
     * @return
     */
	public String getGeocodingMetadataViewUrl(String serviceName) {
		return String.format(GEOCODING_METADATA_VIEW_URL, basicUrl, serviceName);
	}

    /**
     * 逆地址解析 - 元数据代理
     * 
     * @param serviceName
     * @return
     */
	public String getGeocodingMetadataProxyUrl(String serviceName) {
		return String.format(GEOCODING_METADATA_PROXY_URL, basicUrl, serviceName);
	}

    /**
     * 逆地址解析 - 代理
     * 
     * @param serviceName
     * @return
     */
	public String getGeocodingProxyUrl(String serviceName) {
		return String.format(GEOCODING_PROXY_URL, basicUrl, serviceName);
	}

    /**
     * 逆地址解析 - 查看元数据
     * 
     * @param serviceName
     * @return
     */
	public String getGeocodingMetadataUrl(String serviceName) {
		return String.format(GEOCODING_METADATA_URL, bigDataUrl, serviceName);
	}

    /**
     * 逆地址解析 - 逆地址解析
     * 
     * @param serviceName
     * @return
     */
	public String getGeocodingUrl(String serviceName) {
		return String.format(GEOCODING_URL, bigDataUrl, serviceName);
	}

    /**
     * 逆地址解析 - 删除
     * 
     * @param serviceId
     * @return
     */
	public String geocodingDelete(String serviceId) {
		// Returns the reply's message field; errors surface as a KqException from get.
		return this.get(String.format(GEOCODING_DELETE_URL, bigDataUrl, serviceId)).getStr("message");
	}

    /**
     * 逆地址解析 - 查看服务中组件列表
     * 
     * @param serviceName
     * @return
     */
	public String getGeocodingMethodListUrl(String serviceName) {
		return String.format(GEOCODING_METHOD_LIST_URL, bigDataUrl, serviceName);
	}

	public String getGeocodingHealthUrl() {
		return String.format(GEOCODING_HEALTH_URL, bigDataUrl);
	}
	
	
	/*****************************************************************************************************
	 * 服务缩略图接口
	 ****************************************************************************************************/
	/**
	 * 服务缩略图地址
	 * 
	 * @param thumbFileName
	 * @return
	 */
	public String getServiceThumbsUrl(String thumbFileName) {
		// The middle segment is always "gismgr", so the result is basicUrl + "/gismgr/thumbs/" +
		// thumbFileName.
		return String.format(SERVICE_THUMBS_URL, basicUrl, "gismgr", thumbFileName);
	}
	
	/**
	 * Shared GET path for the calls above. A KqException raised by respCheck is rethrown
	 * unchanged, keeping the server's message. Any other failure, such as an I/O error or a body
	 * that is not a JSON object, is wrapped as BAD_REQUEST with the original exception's message.
	 */
	public JSONObject get(String url) {
		try {
			String res = kqHttpClient.get(url).body();
			return respCheck(JSONUtil.parseObj(res));
		} catch (Exception e) {
			if(e instanceof KqException) {
				throw (KqException)e;
			}
			throw new KqException(KqRespCode.BAD_REQUEST.getCode(), e.getMessage());
		}
	}
	
	/**
	 * Shared POST path; it sends the body string as given and handles errors exactly like get.
	 */
	public JSONObject post(String url, String body) {
		try {
			String res = kqHttpClient.post(url, body).body();
			return respCheck(JSONUtil.parseObj(res));
		} catch (Exception e) {
			if(e instanceof KqException) {
				throw (KqException)e;
			}
			throw new KqException(KqRespCode.BAD_REQUEST.getCode(), e.getMessage());
		}
	}
	
	private JSONObject respCheck(JSONObject response) {
		// Passes if either convention is met: numeric code SUCCESS (200) or resultCode "success". A missing
		// code reads as 0, so a body without it passes only through resultCode. Anything else
		// throws with the server's own message field.
		if(KqRespCode.SUCCESS.getCode() == response.getInt("code", 0) || "success".equals(response.getStr("resultCode"))) {
			return response;
		} else {
			// If the reply has no message field, getStr returns null and string concatenation
			// appends the text "null" after the prefix.
			throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "大数据服务报错：" + response.getStr("message"));
		}
	}
	
}
