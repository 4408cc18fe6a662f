/*
 * Declares gis-service endpoints for the data sources and datasets of a data service as a Feign
 * client using CustomFeignClientConfig. Methods ending in URI or URI... go to the given node, or
 * to a load-balanced one for null, NONE_URI or no URI. The getDatasource overload that takes a
 * data source name has no URI parameter and is always load-balanced. A single URI may be null here
 * because the contract clears Feign's own URL-parameter handling.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.basic.config.CustomFeignClientConfig;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSetVO;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSourceVO;
import cn.com.tallera.common.model.vo.KqDataServiceModifyDataSourceVO;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;

/**
 * GIS 节点上数据服务的数据源与数据集.
 */
@FeignClient(name = "gis-service", contextId = "dataService", path = GlobalConstants.GIS_SERVER_CONTEXT_PATH,
        configuration = CustomFeignClientConfig.class)
public interface IDataService {

    /**
     * 数据服务的全部数据源.
     */
    @GetMapping("/manager/dataservices/datasources")
    JSONArray getDatasource(@RequestParam("serviceName") String serviceName, URI uri);

    /**
     * 数据服务的一个数据源 (含 datasourceType).
     */
    @GetMapping("/manager/dataservices/datasource")
    JSONObject getDatasource(@RequestParam("serviceName") String serviceName,
                             @RequestParam("datasourceName") String datasourceName);

    /**
     * Optional query parameters left null are dropped, and the list is decoded with the custom
     * fastjson config. A null uri routes through the load balancer.
     */
    @GetMapping("/manager/dataservices/datasets")
    List<KqDataset> getDataset(@RequestParam("serviceName") String serviceName,
                               @RequestParam(value = "datasourceName", required = false) String datasourceName,
                               @RequestParam(value = "parentDatasetName", required = false) String parentDatasetName,
                               @RequestParam(value = "onlyPublish", required = false) Boolean onlyPublish, URI uri);

    /**
     * 添加数据源, datasources 为数据源 (连接信息与发布的数据集) 的 JSON 数组.
     */
    @PostMapping(value = "/manager/dataservices/datasources/add", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    boolean addDatasource(@RequestPart("serviceName") String serviceName, @RequestPart("datasources") String datasources,
                          URI... uris);

    /**
     * serviceName goes in the query string and the change goes as the JSON body.
     */
    @PostMapping("/manager/dataservices/datasources/update")
    Boolean updateDatasource(@RequestParam("serviceName") String serviceName,
                             @RequestBody KqDataServiceModifyDataSourceVO datasource, URI... uris);

    /**
     * Same layout as updateDatasource, with the data sources to remove in the body.
     */
    @PostMapping("/manager/dataservices/datasources/delete")
    Boolean deleteDatasource(@RequestParam("serviceName") String serviceName,
                             @RequestBody KqDataServiceDelDataSourceVO datasource, URI... uris);

    /**
     * The datasets to remove travel in the JSON body; serviceName selects the data service.
     */
    @PostMapping("/manager/dataservices/datasets/delete")
    Boolean deleteDataset(@RequestParam("serviceName") String serviceName,
                          @RequestBody KqDataServiceDelDataSetVO datasets, URI... uris);

}
