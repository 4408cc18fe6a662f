/*
 * Read-side helpers for big-data services, which use BigDataManagerImpl for remote calls and
 * ServiceInfoService for stored rows. They return the outward WebSocket address and list the
 * stream services the current user may see. They also probe the dataflow and geocoding health
 * endpoints, add or remove emulator settings for a dataflow service, and report whether a service
 * name is already stored.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.common.enums.KqServiceTypeEnum;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.BigDataServiceInfo;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoParam;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.services.dto.DataFlowEmulatorDTO;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BigDataServiceImpl {

    private final static Logger log = LoggerFactory.getLogger(BigDataServiceImpl.class);

    @Autowired
    BigDataManagerImpl bigDataManager;

    @Autowired
    ServiceInfoService serviceInfoService;

    @Autowired
    ServerMappingService serverMappingService;

    /**
     * 获取WebSocket地址
     * @return WebSocket地址
     */
    public String getWebSocketUrl() {
        // A blank configured address is an error rather than an empty result.
        String bigDataUrlOut = bigDataManager.getBigDataUrlOut();
        if (!StrUtil.isBlank(bigDataUrlOut)) {
            return bigDataUrlOut;
        } else {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "地址设置为空");
        }
    }

    /**
     * 获取流式服务列表
     * @return 流式服务列表
     */
    public List<BaseServiceInfo> getStreamList() {
        // 获取当前用户token
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();

        // 获取有权限的流式服务信息
        List<String> serviceTypes = ListUtil.toList(KqServiceTypeEnum.BIGDATASTREAM_SERVICE.getDesc());
        // The list is narrowed three times: by service type in the query, by queryWithPermission,
        // then by doFilterByPermission with the caller's token.
        ServiceInfoParam param = new ServiceInfoParam().setServiceType(serviceTypes);
        // Every result is then cast to BigDataServiceInfo and kept only if its platform id starts
        // with "stream".
        List<ServiceInfoDTO> services = serviceInfoService.queryWithPermission(param);
        // 根据权限更新服务信息
        List<BaseServiceInfo> list = serverMappingService.doFilterByPermission(services, uaToken);
        // 过滤数据流服务
        return list.stream().filter(s -> ((BigDataServiceInfo)s).getBigDataServiceId().startsWith("stream")).collect(Collectors.toList());
    }

    /**
     * 查询服务状态
     * @return 服务列表
     */
    public List<Map<String, Object>> getBigDataStatus() {
        // 大数据请求路径为空判断
        if (StrUtil.isBlank(bigDataManager.getBigDataUrl())) {
            // This is checked once, before either probe runs.
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "bigDataHost is null");
        }
        // 数据流服务运行状态
        String streamingUrl = bigDataManager.getDataflowHealthUrl();
        // Each result map starts with status false and is set to true only on a healthy reply.
        // Dataflow counts as healthy when message is "success" and content.state is "UP".
        Map<String, Object> streamMap = MapUtil.of("status", false);
        streamMap.put("serviceType", "dataflow");
        try {
            JSONObject json = bigDataManager.get(streamingUrl);
            if ("success".equals(json.getStr("message")) && "UP".equals(json.getByPath("content.state"))) {
                streamMap.put("status", true);
            } else {
                log.error("streamingResult======{}", json);
                streamMap.put("message", "streaming is not running");
            }
        } catch (Exception e) {
            // Any exception, whether a network failure or an unparsable reply, is reported as
            // unreachable rather than thrown.
            streamMap.put("message", "streaming is not running, URL cannot be accessed!");
            log.error("streaming is not running, URL[{}] cannot be accessed!", streamingUrl);
        }
        // geocoding服务运行状态
        String geosearchUrl = bigDataManager.getGeocodingHealthUrl();
        Map<String, Object> geoMap = MapUtil.of("status", false);
        geoMap.put("serviceType", "geocoding");
        try {
            JSONObject json = bigDataManager.get(geosearchUrl);
            // The geocoding backend signals success through a boolean "ok" field instead of a
            // message string.
            if (Boolean.TRUE.equals(json.getBool("ok")) && "UP".equals(json.getByPath("content.state"))) {
                geoMap.put("status", true);
            } else {
                log.error("geosearchResult======{}", json);
                geoMap.put("message", "geosearch is not running");
            }
        } catch (Exception e) {
            geoMap.put("message", "geosearch is not running, URL cannot be accessed!");
            log.error("geosearch is not running, URL[{}] cannot be accessed!", geosearchUrl);
        }
        // The result always holds two entries, dataflow first and geocoding second.
        return ListUtil.of(streamMap, geoMap);
    }

    /**
     * 新增数据流模拟参数
     * @param streamId 数据流服务id{平台接口返回}
     * @param path 模拟参数
     * @return 新增结果
     */
    public KqRespEntity<String> addEmulator(String streamId,String path) {
        DataFlowEmulatorDTO dataFlowEmulatorDTO = new DataFlowEmulatorDTO();
        // Only the file-record path is set. The DTO is serialised with Hutool JSONUtil, and the
        // platform reply is discarded.
        dataFlowEmulatorDTO.getEmulator().getFilerecord().setPath(path);
        bigDataManager.dataflowEmulatorAdd(streamId, JSONUtil.toJsonStr(dataFlowEmulatorDTO));
        return KqRespEntity.SUCCESS;
    }

    /**
     * 删除数据流模拟参数
     * @param streamId 数据流服务id
     * @return 删除结果
     */
    public KqRespEntity<String> delEmulator(String streamId) {
        // The platform reply is ignored; SUCCESS is returned unless the call throws.
        bigDataManager.dataflowEmulatorDelete(streamId);
        return KqRespEntity.SUCCESS;
    }


    /**
     * 大数据服务是否存在
     * @param serviceName 服务名称
     * @return 是否存在
     */
    public boolean bigDataServiceIsExist(String serviceName){
        // 判断大数据服务是否存在
        return CollUtil.isNotEmpty(serviceInfoService.getBigDataServiceBy(serviceName));
    }


}
