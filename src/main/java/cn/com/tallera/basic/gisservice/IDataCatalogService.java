/*
 * Declares the gis-service data-catalog endpoints as a Feign client built with
 * CustomFeignClientConfig. They cover connection and workspace checks, chunked upload, import with
 * progress polling, and reading and editing datasets, features, fields and indexes. Only
 * uploadData, importData and getStatus end in URI..., so only they can be pinned to one node. Each
 * call is routed on its own, so the chunks of one upload, or an import and its status polls, reach
 * the same node only when the same non-NONE URI is passed every time. Every other method has no
 * URI parameter and always goes to the node the load balancer picks.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.basic.config.CustomFeignClientConfig;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.dto.FeatureCollection;
import cn.com.tallera.common.model.kqgis.dto.FeatureIndex;
import cn.com.tallera.common.model.kqgis.dto.FieldInfo;
import cn.com.tallera.common.model.vo.KqDataSetVO;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * GIS 节点的数据目录: 数据库 (connInfo 为连接信息的 JSON) 中的数据集、要素、字段与索引, 以及上传与入库.
 * 带连接信息的请求都以表单提交.
 */
@FeignClient(name = "gis-service", contextId = "dataCatalogService", path = GlobalConstants.GIS_SERVER_CONTEXT_PATH,
        configuration = CustomFeignClientConfig.class)
public interface IDataCatalogService {

    @PostMapping(value = "/manager/datacatalog/testconnect", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    boolean testConnect(@RequestPart("connInfo") String connInfo);

    /**
     * 在托管数据库中建工作空间 (用户与表空间).
     */
    @PostMapping(value = "/manager/datacatalog/workspace/create", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean createWorkspace(@RequestPart("connInfo") String connInfo);

    /**
     * Like testConnect, this has no URI parameter, so the check runs on whichever node the load
     * balancer picks.
     */
    @PostMapping(value = "/manager/datacatalog/workspace/exist", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    boolean existWorkspace(@RequestPart("connInfo") String connInfo);

    /**
     * 上传待入库的文件 (可分块), 返回其在节点上的位置.
     */
    @PostMapping(value = "/manager/datacatalog/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    Map<String, String> uploadData(@RequestPart("file") MultipartFile file, @RequestPart("origSize") String origSize,
                                   @RequestPart("chunkSize") String chunkSize, @RequestPart("fileName") String fileName,
                                   @RequestPart("chunks") String chunks, @RequestPart("chunk") String chunk, URI... uris);

    /**
     * 把 source 的数据导入 target (两者为 {"connInfo": {...}}); async 为 true 时返回 {taskId}, 以 getStatus 查询进度.
     */
    @PostMapping(value = "/manager/datacatalog/import", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    JSONObject importData(@RequestPart("overwrite") boolean overwrite, @RequestPart("async") boolean async,
                          @RequestPart("append") boolean append, @RequestPart("source") String source,
                          @RequestPart("target") String target, URI... uris);

    /**
     * 导入任务的进度, 总进度在 mainProgress 中.
     */
    @GetMapping("/manager/datacatalog/import/status")
    JSONObject getStatus(@RequestParam("taskId") String taskId, URI... uris);

    /**
     * fieldNames is passed as a list. The other multi-value inputs in this interface, such as
     * datasetNames, ids and attributeIndex, are JSON-array strings built by the caller. The result
     * is decoded by fastjson into FieldInfo items.
     */
    @PostMapping(value = "/manager/datacatalog/fields", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    List<FieldInfo> getFieldInfo(@RequestPart("connInfo") String connInfo, @RequestPart("datasetName") String datasetName,
                                 @RequestPart("parentDatasetName") String parentDatasetName,
                                 @RequestPart("fieldNames") List<String> fieldNames);

    /**
     * 数据集中 [startIndex, toIndex] 的要素 (GeoJSON); withTotalCount 时带总数, countOnly 时只要总数.
     */
    @PostMapping(value = "/manager/datacatalog/features", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    FeatureCollection getFeature(@RequestPart("connInfo") String connInfo, @RequestPart("datasetName") String datasetName,
                                 @RequestPart("parentDatasetName") String parentDatasetName,
                                 @RequestPart("withTotalCount") boolean withTotalCount,
                                 @RequestPart("startIndex") int startIndex, @RequestPart("toIndex") int toIndex,
                                 @RequestPart("filter") String filter, @RequestPart("hasGeometry") Boolean hasGeometry,
                                 @RequestPart("countOnly") boolean countOnly);

    /**
     * 数据集列表; geometryTypes、datasetTypes 为 JSON 数组 (空串为不过滤), recurse 时含子数据集.
     */
    @PostMapping(value = "/manager/datacatalog/datasets", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    List<KqDataset> getDataset(@RequestPart("connInfo") String connInfo,
                               @RequestPart("parentDatasetName") String parentDatasetName,
                               @RequestPart("geometryTypes") String geometryTypes,
                               @RequestPart("datasetTypes") String datasetTypes,
                               @RequestPart("recurse") boolean recurse);

    /**
     * 一个数据集的信息; datasetNames 为只含其名称的 JSON 数组.
     */
    @PostMapping(value = "/manager/datacatalog/dataset", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    KqDataset getDataset(@RequestPart("connInfo") String connInfo, @RequestPart("datasetNames") String datasetNames,
                         @RequestPart("parentDatasetName") String parentDatasetName);

    /**
     * 新建数据集, 返回其名称.
     */
    @PostMapping("/manager/datacatalog/datasets/add")
    String addDataset(@RequestBody KqDataSetVO dataSet);

    /**
     * 修改数据集, metainfo 为 {name, srs} 的 JSON.
     */
    @PostMapping(value = "/manager/datacatalog/datasets/update", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean updateDataset(@RequestPart("datasetName") String datasetName,
                          @RequestPart("parentDatasetName") String parentDatasetName,
                          @RequestPart("datasetType") String datasetType, @RequestPart("metainfo") String metainfo,
                          @RequestPart("connInfo") String connInfo);

    /**
     * 删除数据集, datasetNames 为 JSON 数组.
     */
    @PostMapping(value = "/manager/datacatalog/datasets/delete", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean deleteDataset(@RequestPart("datasetNames") String datasetNames,
                          @RequestPart("parentDatasetName") String parentDatasetName,
                          @RequestPart("delParentDataset") Boolean delParentDataset, @RequestPart("connInfo") String connInfo);

    /**
     * The feature goes as GeoJSON text in the geojson field. connInfo is the last argument here
     * and in the other editing methods, but the part names, not the argument order, decide which
     * form field each value fills.
     */
    @PostMapping(value = "/manager/datacatalog/features/add", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean addFeature(@RequestPart("datasetName") String datasetName,
                       @RequestPart("parentDatasetName") String parentDatasetName,
                       @RequestPart("geojson") String geojson, @RequestPart("connInfo") String connInfo);

    /**
     * Same four form fields as addFeature; only the endpoint differs.
     */
    @PostMapping(value = "/manager/datacatalog/features/update", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean updateFeature(@RequestPart("datasetName") String datasetName,
                          @RequestPart("parentDatasetName") String parentDatasetName,
                          @RequestPart("geojson") String geojson, @RequestPart("connInfo") String connInfo);

    /**
     * 删除要素, ids 为要素 id 的 JSON 数组.
     */
    @PostMapping(value = "/manager/datacatalog/features/delete", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean deleteFeature(@RequestPart("datasetName") String datasetName,
                          @RequestPart("parentDatasetName") String parentDatasetName,
                          @RequestPart("ids") String ids, @RequestPart("connInfo") String connInfo);

    /**
     * The decoder fills a FeatureIndex from the JSON body; a blank body yields null.
     */
    @PostMapping(value = "/manager/datacatalog/indexes", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    FeatureIndex getIndex(@RequestPart("connInfo") String connInfo, @RequestPart("datasetName") String datasetName,
                          @RequestPart("parentDatasetName") String parentDatasetName);

    /**
     * 建索引: attributeIndex 为属性索引 {name, isUnique, isAscending, fieldNames} 的 JSON, 另可建空间索引.
     */
    @PostMapping(value = "/manager/datacatalog/indexes/add", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean addIndex(@RequestPart("connInfo") String connInfo, @RequestPart("datasetName") String datasetName,
                     @RequestPart("parentDatasetName") String parentDatasetName,
                     @RequestPart("attributeIndex") String attributeIndex,
                     @RequestPart("spatialIndexType") String spatialIndexType,
                     @RequestPart("autoUpdateSpatialIndex") Boolean autoUpdateSpatialIndex);

    /**
     * Takes only spatial-index flags; attribute indexes are created through addIndex and removed
     * through deleteIndex. Both Boolean flags are sent as form text.
     */
    @PostMapping(value = "/manager/datacatalog/indexes/update", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean updateIndex(@RequestPart("connInfo") String connInfo, @RequestPart("datasetName") String datasetName,
                        @RequestPart("parentDatasetName") String parentDatasetName,
                        @RequestPart("rebuildSpatialIndex") Boolean rebuildSpatialIndex,
                        @RequestPart("autoUpdateSpatialIndex") Boolean autoUpdateSpatialIndex);

    /**
     * 删除索引: attributeIndex 为待删属性索引名的 JSON 数组, dropSpatialIndex 时也删空间索引.
     */
    @PostMapping(value = "/manager/datacatalog/indexes/delete", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean deleteIndex(@RequestPart("connInfo") String connInfo, @RequestPart("datasetName") String datasetName,
                        @RequestPart("parentDatasetName") String parentDatasetName,
                        @RequestPart("attributeIndex") String attributeIndex,
                        @RequestPart("dropSpatialIndex") Boolean dropSpatialIndex);

}
