/*
 * Exposes the /datastore REST endpoints of the GIS manager: store and database type lookups,
 * registration of self-managed and custody databases, chunked file upload and import, dataset and
 * feature browsing and editing, and index management. Almost every handler binds request
 * parameters, passes them to DataCatalogStoreServiceImpl or to one of the type and resource
 * services, and wraps the result with KqRespEntityAdapterToStandard.success. The controller keeps
 * no request data between calls; its only shared state is the injected service beans. Permission
 * checks through ResourcePermissionService guard only the update and delete of a registered
 * database. The GeoJSON download writes straight to the servlet response instead of returning a
 * wrapped body.
 */
package cn.com.tallera.gismanager.servermanager.datas.controller;

import cn.com.tallera.common.anno.constraint.KqNotBlank;
import cn.com.tallera.common.anno.constraint.KqNotNull;
import cn.com.tallera.common.anno.constraint.KqOptions;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.dto.FeatureCollection;
import cn.com.tallera.common.model.kqgis.dto.FeatureIndex;
import cn.com.tallera.common.model.kqgis.dto.FieldInfo;
import cn.com.tallera.common.model.vo.KqDataSetVO;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.FileUtils;
import cn.com.tallera.gismanager.servermanager.datas.servcie.DataCatalogStoreServiceImpl;
import cn.com.tallera.gismanager.servermanager.dbmanage.datastoretype.entity.DataStoreTypeEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.datastoretype.service.DataStoreTypeService;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.dto.DBTypeDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.entity.DBTypeEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.service.DBTypeService;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.entity.DBUploadEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.BufferedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = {"datastore"})
@RestController
@RequestMapping(value = "/datastore", produces = {"application/json"})
@Validated
public class DataCatalogStoreController {
    // Serves the three database-type lookups: types by SQL type, field names for one type id, and
    // type details with fields.
    @Autowired
    DBTypeService dbTypeService;
    // Used only by isExist, to look up a database resource by name.
    @Autowired
    ResourceService resourceService;
    // Used only by getDataStoreTypeList.
    @Autowired
    DataStoreTypeService dataStoreTypeService;
    // Injected as the concrete implementation class rather than an interface; nearly every data,
    // dataset, feature and index endpoint delegates to it.
    @Autowired
    DataCatalogStoreServiceImpl dataCatalogStoreService;

    // Consulted by updateData and deleteData, which both require the edit permission on the given
    // resource id before delegating.
    @Autowired
    ResourcePermissionService resourcePermissionService;

    // Returns the whole list from dataStoreTypeService, with no filtering or paging.
    @GetMapping("/types")
    @ApiOperation("获取数据存储类型（1:自管数据库; 2:托管数据库; 3:共享目录）")
    public KqRespEntityAdapterToStandard<KqRespEntity<List<DataStoreTypeEntity>>> getDataStoreTypeList() {
        return KqRespEntityAdapterToStandard.success(dataStoreTypeService.list());
    }

    // sqlType carries no @RequestParam, so it is optional and arrives as null when the query omits
    // it; that null goes to getBySqlType unchanged.
    @GetMapping("/databases")
    @ApiOperation(value = "获取支持建库的所有数据库类型列表")
    public KqRespEntityAdapterToStandard<KqRespEntity<List<DBTypeEntity>>> getDictList(Integer sqlType) {
        return KqRespEntityAdapterToStandard.success(dbTypeService.getBySqlType(sqlType));
    }

    // Unlike the sqlType lookups, dbTypeId is required, so Spring rejects a request without it
    // before the service is called.
    @GetMapping("/database/fields")
    @ApiOperation(value = "根据数据库类型id获取属性")
    public KqRespEntityAdapterToStandard<KqRespEntity<List<String>>> getDataStoreEntityById(@RequestParam Integer dbTypeId) {
        return KqRespEntityAdapterToStandard.success(dbTypeService.getDataStoreField(dbTypeId));
    }

    // Uses the same optional sqlType handling as getDictList, but the service returns DBTypeDTO
    // entries that carry field details alongside each type.
    @GetMapping("/databases-fields")
    @ApiOperation(value = "获取数据库列表和字段属性")
    public KqRespEntityAdapterToStandard<KqRespEntity<List<DBTypeDTO>>> getDatabasesFields(Integer sqlType) {
        return KqRespEntityAdapterToStandard.success(dbTypeService.getDataBaseDetail(sqlType));
    }


    // DBConnDTO has no annotation, so Spring builds it as a model attribute from request
    // parameters or form fields that match its properties. The Boolean from the service is
    // returned as it is.
    @PostMapping("/data/self-management-db/register")
    @ApiOperation(value = "注册自管数据库信息")
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> registerData(DBConnDTO dbConnDTO) {

        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.registerData(dbConnDTO));
    }

    // Binds the connection the same way as the self-managed registration, but delegates to the
    // custody variant of the service call.
    @PostMapping("/data/custody-db/register")
    @ApiOperation(value = "注册托管数据库信息")
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> registerCustodyDbData(DBConnDTO dbConnVO) {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.registerCustodyDbData(dbConnVO));
    }

    // Passes nothing from the request to the service; this DELETE carries no identifying
    // parameter.
    @DeleteMapping("/data/custody-db/deregister")
    @ApiOperation(value = "注销托管数据库信息")
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> deregisterCustodyDbData(){
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.deregisterCustodyDbData());
    }

    // Handles a multipart request with one file part. chunks defaults to "1" and chunk to "0", so
    // a plain upload without chunking fields reaches the service as chunk 0 of 1. origSize,
    // chunkSize and name are optional and may be null. All the numeric-looking values stay strings
    // here and are passed unparsed, in the order file, nodeAlias, origSize, chunkSize, name,
    // chunks, chunk.
    @PostMapping(value = "/data/upload", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    @ApiOperation(value = "托管数据库-上传文件")
    public KqRespEntityAdapterToStandard<KqRespEntity<Map<String, String>>> uploadFile(@RequestParam("file") MultipartFile file,
                                                                                      @RequestParam String nodeAlias,
                                                                                      String origSize,
                                                                                      String chunkSize,
                                                                                      String name,
                                                                                      @RequestParam(required = false, defaultValue = "1") String chunks,
                                                                                      @RequestParam(required = false, defaultValue = "0") String chunk) {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.uploadFile(file, nodeAlias, origSize, chunkSize, name, chunks, chunk));
    }

    // All four parameters are required. The service takes them in a different order (nodeAlias,
    // dataCategoryId, name, destDir) from the request signature, so keep the positions as written
    // when changing either side.
    @PostMapping("/data/startUpload")
    @ApiOperation(value = "托管数据库-数据入库")
    public KqRespEntityAdapterToStandard<KqRespEntity<Map<String, String>>> startUpload(@RequestParam("destDir") String destDir,
                                                                                       @RequestParam String nodeAlias,
                                                                                       @RequestParam("dataCategoryId") Integer dataCategoryId,
                                                                                       @RequestParam("name") String name) {


        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.startUpload(nodeAlias, dataCategoryId, name, destDir));
    }

    // Binds the remaining connection fields from request parameters, then sets the uuid from
    // fileUuid before delegating.
    @PutMapping("/data/upload")
    @ApiOperation(value = "托管数据库-更新入库数据")
    public KqRespEntityAdapterToStandard<KqRespEntity<DBUploadEntity>> updateUploadData(@RequestParam String fileUuid, DBConnDTO dbConnDTO) {

        // Overwrites any uuid bound from the request, so the uuid the service reads is always the
        // required fileUuid.
        dbConnDTO.setUuid(fileUuid);
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.updateUploadData(dbConnDTO));
    }

    // Both nodeAlias and taskId are required. The service returns a fastjson JSONObject, which is
    // wrapped without reshaping.
    @GetMapping("/data/query-status")
    @ApiOperation(value = "查询入库进度")
    public KqRespEntityAdapterToStandard<KqRespEntity<JSONObject>> queryStatus(@RequestParam String nodeAlias, @RequestParam String taskId) {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.queryStatus(nodeAlias, taskId));
    }

    // Paging defaults to page 1 with 10 rows. pageNum and pageSize are primitive ints, so a
    // non-numeric value fails binding instead of becoming null.
    @GetMapping("/data/table-data")
    @ApiOperation(value = "获取逻辑表信息")
    public KqRespEntityAdapterToStandard<KqRespEntity<Page<KqDataset>>> getTableData(@RequestParam String uuid,
                                                                                     @RequestParam Integer datastoreTypeId,
                                                                                     @RequestParam(defaultValue = "1") int pageNum,
                                                                                     @RequestParam(defaultValue = "10") int pageSize) {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.getTableData(uuid, datastoreTypeId, pageNum, pageSize));
    }

    // geometryType and datasetType bind as arrays, from repeated or comma-separated query values,
    // and are null when absent. isRecursive defaults to false.
    @GetMapping("/data/dataSetList")
    @ApiOperation(value = "获取逻辑表名（获取要素表或要素集）")
    public KqRespEntityAdapterToStandard<KqRespEntity<List<KqDataset>>> dataSetList(DBConnDTO dbConnDTO,
                                                                                      String parentDataSetName,
                                                                                      String[] geometryType,
                                                                                      String[] datasetType,
                                                                                      @RequestParam(defaultValue = "false") Boolean isRecursive) {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.getDataSetList(dbConnDTO, parentDataSetName, geometryType, datasetType, isRecursive));
    }

    // datasetName is required, while parentDatasetName and fieldNames are optional; fieldNames is
    // null when omitted.
    @GetMapping("/data/fieldinfo")
    @ApiOperation(value = "获取字段属性")
    public KqRespEntityAdapterToStandard<KqRespEntity<Map<String, Object>>> getFieldInfo(DBConnDTO dbConnDTO,
                                                                                         @RequestParam String datasetName,
                                                                                         @RequestParam(required = false) String parentDatasetName,
                                                                                         @RequestParam(required = false) List<String> fieldNames) {
        // The service returns the raw FieldInfo list, and the conversion to maps happens in the
        // next step.
        List<FieldInfo> fields = dataCatalogStoreService.getFieldInfo(dbConnDTO, datasetName, parentDatasetName, fieldNames);
        // Wraps the converted list under a single key, so the response data is a map with one
        // entry named fields, not a bare list.
        return KqRespEntityAdapterToStandard.success(MapUtil.of("fields", FieldInfo.toMap(fields)));
    }

    // Pages by index: startIndex defaults to 0 and toIndex to 19. Both go to the service
    // unchanged, along with a null filter and false as the last argument; downloadGeoJson sets
    // that pair differently.
    @GetMapping("/data/feature")
    @ApiOperation(value = "获取要素")
    public KqRespEntityAdapterToStandard<KqRespEntity<FeatureCollection>> getFeature(@RequestParam String uuid,
                                                                                     @RequestParam Integer datastoreTypeId,
                                                                                     @ApiParam(value = "父数据集名称") @RequestParam(required = false) String parentDatasetName,
                                                                                     @ApiParam(value = "数据集名称") @RequestParam String datasetName,
                                                                                     @ApiParam(value = "起始序号（从0开始）") @RequestParam(defaultValue = "0") int startIndex,
                                                                                     @ApiParam(value = "请求要素数") @RequestParam(defaultValue = "19") int toIndex) {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.getFeature(uuid, datastoreTypeId, parentDatasetName, datasetName, startIndex, toIndex, null, false));
    }

    // Streams a filtered dataset as a GeoJSON attachment instead of returning a wrapped response.
    // datastoreTypeId, datasetName and filter carry constraint annotations, while uuid relies only
    // on @RequestParam being required.
    @PostMapping("/data/downloadGeoJson")
    @ApiOperation(value = "获取要素")
    public void downloadGeoJson(HttpServletResponse response,
                                @RequestParam String uuid,
                                @RequestParam @KqNotNull(field = "datastoreTypeId") Integer datastoreTypeId,
                                @ApiParam(value = "父数据集名称") @RequestParam(required = false) String parentDatasetName,
                                @ApiParam(value = "数据集名称") @RequestParam @KqNotBlank(field = "datasetName") String datasetName,
                                @RequestParam @KqNotBlank(field = "filter") String filter) {

        // Requests the range 0 to Integer.MAX_VALUE with the caller's filter and true as the last
        // flag, so the index range sets no practical limit. The whole collection is held in memory
        // before anything is written.
        FeatureCollection feature = dataCatalogStoreService.getFeature(uuid, datastoreTypeId, parentDatasetName, datasetName, 0, Integer.MAX_VALUE, filter, true);

        // Converts the collection to a JSONObject so that single keys can be removed before
        // serialising.
        JSONObject json = CommonUtil.toJSONObject(feature);
        // Drops the totalCount entry, so the file keeps only the remaining FeatureCollection
        // properties.
        json.remove("totalCount");
        // The body is JSON text labelled text/plain; the attachment header below tells browsers to
        // save it rather than render it.
        response.setContentType("text/plain");
        // The file name is the current millisecond count plus .geojson, so two downloads in the
        // same millisecond get the same name.
        String fileName = System.currentTimeMillis() + ".geojson";
        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        // The builder only ever holds the one JSON string appended below.
        StringBuilder write = new StringBuilder();
        // Try-with-resources closes the buffered stream and then the servlet stream, the reverse
        // of the order they were opened.
        try (ServletOutputStream outStr = response.getOutputStream(); BufferedOutputStream buff = new BufferedOutputStream(outStr);) {
            write.append(json.toJSONString());
            // Encodes explicitly as UTF-8, because the content type set above names no charset.
            buff.write(write.toString().getBytes(StandardCharsets.UTF_8));
            // Pushes the buffered bytes to the servlet stream; closing the buffered stream would
            // also flush them.
            buff.flush();
        } catch (Exception e) {
            // Any failure while writing is caught here and only its message is printed to standard
            // output. Nothing is rethrown, so the client gets whatever bytes were already sent.
            System.out.println(e.getMessage());
        }

    }

    // Connection details bind from request parameters as in the other DBConnDTO endpoints;
    // datasetName is required and parentDatasetName is optional.
    @GetMapping("/data/datasetInfo")
    @ApiOperation(value = "获取数据集元数据信息")
    public KqRespEntityAdapterToStandard<KqRespEntity<KqDataset>> datasetInfo(DBConnDTO connVO,
                                                                              @ApiParam(value = "数据集名称") @RequestParam String datasetName,
                                                                              @ApiParam(value = "父数据集名称") @RequestParam(required = false) String parentDatasetName) {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.datasetInfo(connVO, datasetName, parentDatasetName));
    }

    // Returns the service's connectivity result as a Boolean; the connection fields come from
    // request parameters.
    @GetMapping("/data/checkDbStatus")
    @ApiOperation(value = "检查数据库是否能连接")
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> checkDbStatus(DBConnDTO dbConn) {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.checkDbStatus(dbConn));
    }

    // datastoreTypeId defaults to 1 when omitted, while id and resourceId are required;
    // dataCategoryId, name and description may be null. The service is called only after the edit
    // permission check on resourceId passes.
    @PutMapping("/data")
    @ApiOperation(value = "更新注册数据库信息")
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> updateData(@RequestParam(defaultValue = "1") Integer datastoreTypeId, @RequestParam Integer id, Integer dataCategoryId, String name, String description, @RequestParam Integer resourceId) {
        // check must return true for the edit action; any other result falls through to the
        // exception below.
        if (resourcePermissionService.check(resourceId, "edit"))
            return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.update(datastoreTypeId, id, dataCategoryId, name, description, resourceId));
        // A denial is reported with the BAD_REQUEST code and the message 无权限！, not with a separate
        // forbidden code.
        throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无权限！");
    }

    // Mirrors updateData, with the same datastoreTypeId default of 1 and the same edit check on
    // resourceId before the service deletes.
    @DeleteMapping("/data")
    @ApiOperation(value = "删除注册数据库信息")
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> deleteData(@RequestParam(defaultValue = "1") Integer datastoreTypeId, @RequestParam Integer id, @RequestParam Integer resourceId) {
        if (resourcePermissionService.check(resourceId, "edit"))
            return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.deleteData(datastoreTypeId, id, resourceId));
        throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无权限！");
    }

    // The path segment is a template, so it matches any single segment under /datastore that no
    // literal mapping claims; Spring prefers literal mappings such as /types or /all-folder-datas.
    // The segment must convert to Integer. The datastoreTypeId and dbTypes filters are optional
    // arrays, paging defaults to page 1 of 10, and sorting defaults to orderParam modifyTime with
    // orderType desc.
    @GetMapping("/{dataCategoryId}")
    @ApiOperation(value = "查询数据目录列表")
    public KqRespEntityAdapterToStandard<KqRespEntity<Page<DBConnDTO>>> getFolderDatas(@RequestParam(required = false) Integer[] datastoreTypeId,
                                                                                       @PathVariable("dataCategoryId") Integer dataCategoryId,
                                                                                       @RequestParam(required = false) String[] dbTypes,
                                                                                       @RequestParam(defaultValue = "1") int pageNum,
                                                                                       @RequestParam(defaultValue = "10") int pageSize,
                                                                                       @RequestParam(required = false, defaultValue = "modifyTime") String orderParam,
                                                                                       @RequestParam(required = false, defaultValue = "desc") String orderType,
                                                                                       @RequestParam(required = false) String search) {

        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.getFolderDatas(datastoreTypeId, dataCategoryId, dbTypes, pageNum, pageSize, orderParam, orderType, search));
    }


    // Sorting here is one combined string that defaults to create_time desc, unlike
    // getFolderDatas, which splits field and direction. search is optional and null when absent.
    @GetMapping("/all-folder-datas")
    @ApiOperation(value = "查询所有注册数据库列表")
    public KqRespEntityAdapterToStandard<KqRespEntity<Page<DBConnDTO>>> getAllFolderDatas(@RequestParam(defaultValue = "1") int pageNum, @RequestParam(defaultValue = "10") int pageSize, @RequestParam(required = false, defaultValue = "create_time desc") String sort, String search) {

        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.getAllFolderDatas(pageNum, pageSize, sort, search));
    }

    // dataCategoryId and uuid come from the path, while datastoreTypeId is a required query
    // parameter.
    @GetMapping("/{dataCategoryId}/datas/{uuid}")
    @ApiOperation(value = "查询注册数据库信息")
    public KqRespEntityAdapterToStandard<KqRespEntity<DBConnDTO>> getData(@RequestParam Integer datastoreTypeId, @PathVariable("dataCategoryId") Integer dataCategoryId, @PathVariable("uuid") String uuid) {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.getData(datastoreTypeId, dataCategoryId, uuid));
    }

    // Takes no parameters, like deregisterCustodyDbData.
    @GetMapping("/custody-db/datas")
    @ApiOperation(value = "查询托管数据库信息")
    public KqRespEntityAdapterToStandard<KqRespEntity<DBConnDTO>> getCustodyDbData() {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.getCustodyDbData());
    }


    // Two overloads share the name addDataSet: this one picks the target store by path
    // (dataStoreTypeId and uuid), the other by connection fields in the request. @Valid makes
    // Spring validate KqDataSetVO, and a failure stops the call before the service runs.
    @PostMapping("/addDataSet/{dataStoreTypeId}/{uuid}")
    @ApiOperation(value = "新增数据集(通过数据目录的数据)")
    public KqRespEntityAdapterToStandard<KqRespEntity<String>> addDataSet(@PathVariable("dataStoreTypeId") Integer dataStoreTypeId,
                                                                          @PathVariable("uuid") String uuid,
                                                                          @Valid KqDataSetVO kqDataSetVO) {

        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.addDataSet(dataStoreTypeId, uuid, kqDataSetVO));
    }

    // Both objects bind from the same request parameters, so a parameter whose name matches a
    // property of DBConnDTO and of KqDataSetVO fills both.
    @PostMapping("/addDataSet")
    @ApiOperation(value = "新增数据集(用户填写连接信息)")
    public KqRespEntityAdapterToStandard<KqRespEntity<String>> addDataSet(DBConnDTO conn, @Valid KqDataSetVO kqDataSetVO) {

        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.addDataSet(conn, kqDataSetVO));
    }

    // datasetName and datasetType must be non-blank, while name and srs are optional and may be
    // null. The service receives parentDatasetName before datasetName.
    @PostMapping("/updateDataSet/{dataStoreTypeId}/{uuid}")
    @ApiOperation(value = "编辑数据集(只能编辑名称/空间参考)")
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> updateDataSet(@PathVariable("dataStoreTypeId") Integer dataStoreTypeId,
                                                                              @PathVariable("uuid") String uuid,
                                                                              @RequestParam @KqNotBlank(field = "datasetName") String datasetName,
                                                                              @RequestParam(required = false) String parentDatasetName,
                                                                              @RequestParam @KqNotBlank(field = "datasetType") String datasetType,
                                                                              @RequestParam(required = false) String name,
                                                                              @RequestParam(required = false) String srs) {

        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.updateDataSet(dataStoreTypeId, uuid, parentDatasetName, datasetName, datasetType, name, srs));
    }

    // Deletion is served over GET here. datasetName may hold several comma-separated names, and
    // delParentDataset defaults to false.
    @GetMapping("/delDataSet/{dataStoreTypeId}/{uuid}")
    @ApiOperation(value = "删除数据集")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dataStoreTypeId", required = true, value = "自管/托管数据库类型id"),
            @ApiImplicitParam(name = "uuid", required = true, value = "自管/托管数据库的uuid"),
            @ApiImplicitParam(name = "parentDatasetName", value = "父数据集名称，如果存在必填"),
            @ApiImplicitParam(name = "datasetName", required = true, value = "数据集名称，多个逗号分割"),
            @ApiImplicitParam(name = "delParentDataset", value = "默认是false，如果为false的话，只会删除表，即使datasetName里面的名称包含数据集，如果为true，可以删除表，也可以删除数据集及其所有子类。")
    })
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> delDataSet(@PathVariable("dataStoreTypeId") Integer dataStoreTypeId,
                                                                           @PathVariable("uuid") String uuid,
                                                                           @RequestParam(required = false) String parentDatasetName,
                                                                           @RequestParam @KqNotBlank(field = "datasetName") String datasetName,
                                                                           @RequestParam(defaultValue = "false") Boolean delParentDataset) {


        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.delDataSet(dataStoreTypeId, uuid, parentDatasetName, datasetName, delParentDataset));
    }


    // operate is limited by its options constraint to add or update. @SneakyThrows lets the
    // checked IOException from file.getInputStream() and from reading the stream leave the method
    // without a throws clause.
    @SneakyThrows
    @PostMapping(value = "/feature/{operate}/{dataStoreTypeId}/{uuid}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "新增/更新结果集")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "operate", required = true, value = "值为add或update,add:新增;update:更新"),
            @ApiImplicitParam(name = "datasetName", required = true, value = "数据集名称"),
            @ApiImplicitParam(name = "file", required = true, value = "FeatureCollection or Feature GeoJson文件")
    })
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> featureOperate(@KqOptions(field = "action", options = {"add", "update"}) @PathVariable("operate") String operate,
                                                                               @PathVariable("dataStoreTypeId") Integer dataStoreTypeId,
                                                                               @PathVariable("uuid") String uuid,
                                                                               @RequestParam(required = false) String parentDatasetName,
                                                                               @RequestParam @KqNotBlank(field = "datasetName") String datasetName,
                                                                               @RequestPart MultipartFile file) {
        // Reads the whole uploaded file into one String before the call, so memory bounds how
        // large it can be. Here the service takes datasetName before parentDatasetName, the
        // reverse of updateDataSet and the index endpoints.
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.featureOperate(operate, dataStoreTypeId, uuid, datasetName, parentDatasetName, FileUtils.convertStreamToString(file.getInputStream())));
    }

    // Another delete served over GET. ids is a comma-separated list and must be non-blank. As in
    // featureOperate, the service takes datasetName before parentDatasetName.
    @GetMapping("/delFeature/{dataStoreTypeId}/{uuid}")
    @ApiOperation(value = "删除结果集")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "datasetName", required = true, value = "数据集名称"),
            @ApiImplicitParam(name = "ids", required = true, value = "kid值，多个逗号分割"),
    })
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> delFeature(@PathVariable("dataStoreTypeId") Integer dataStoreTypeId,
                                                                           @RequestParam(required = false) String parentDatasetName,
                                                                           @PathVariable("uuid") String uuid,
                                                                           @RequestParam @KqNotBlank(field = "datasetName") String datasetName,
                                                                           @RequestParam @KqNotBlank(field = "ids") String ids) {


        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.delFeature(dataStoreTypeId, uuid, datasetName, parentDatasetName, ids));
    }

    // A read-only lookup of a dataset's indexes; dataStoreTypeId and uuid are query parameters
    // here, not path variables as in the dataset endpoints.
    @GetMapping("/index")
    @ApiOperation(value = "查询索引")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dataStoreTypeId", required = true, value = "数据类型"),
            @ApiImplicitParam(name = "uuid", required = true, value = "数据uuid"),
            @ApiImplicitParam(name = "parentDatasetName", value = "父数据集名称"),
            @ApiImplicitParam(name = "datasetName", required = true, value = "数据集名称"),
    })
    public KqRespEntityAdapterToStandard<KqRespEntity<FeatureIndex>> getIndex(@RequestParam("dataStoreTypeId") Integer dataStoreTypeId,
                                                                              @RequestParam(required = false) String parentDatasetName,
                                                                              @RequestParam("uuid") String uuid,
                                                                              @RequestParam @KqNotBlank(field = "datasetName") String datasetName) {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.getIndex(dataStoreTypeId, uuid, parentDatasetName, datasetName));
    }


    // Only datasetName is enforced as non-blank; name, fieldNames and spatialIndexType may all be
    // null, and the service is left to decide what they mean. isUnique and isAscending default to
    // false and autoUpdateSpatialIndex to true. fieldNames is passed on as the raw comma-separated
    // string.
    @PostMapping("/index")
    @ApiOperation(value = "添加索引")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dataStoreTypeId", required = true, value = "数据类型"),
            @ApiImplicitParam(name = "uuid", required = true, value = "数据uuid"),
            @ApiImplicitParam(name = "parentDatasetName", value = "父数据集名称"),
            @ApiImplicitParam(name = "datasetName", required = true, value = "数据集名称"),
            @ApiImplicitParam(name = "name", required = true, value = "索引名称"),
            @ApiImplicitParam(name = "isUnique", dataTypeClass = Boolean.class, defaultValue = "false", value = "是否唯一"),
            @ApiImplicitParam(name = "isAscending", dataTypeClass = Boolean.class, defaultValue = "false", value = "是否升序"),
            @ApiImplicitParam(name = "fieldNames", value = "字段(多个逗号隔开)"),
            @ApiImplicitParam(name = "spatialIndexType", value = " 空间索引类型"),
            @ApiImplicitParam(name = "autoUpdateSpatialIndex", dataTypeClass = Boolean.class, defaultValue = "true", value = "是否自动刷新空间索引"),
    })
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> addIndex(@RequestParam("dataStoreTypeId") Integer dataStoreTypeId,
                                                                         @RequestParam(required = false) String parentDatasetName,
                                                                         @RequestParam("uuid") String uuid,
                                                                         @RequestParam @KqNotBlank(field = "datasetName") String datasetName,
                                                                         @RequestParam(required = false) String name,
                                                                         @RequestParam(defaultValue = "false") Boolean isUnique,
                                                                         @RequestParam(defaultValue = "false") Boolean isAscending,
                                                                         @RequestParam(required = false) String fieldNames,
                                                                         @RequestParam(required = false) String spatialIndexType,
                                                                         @RequestParam(defaultValue = "true") Boolean autoUpdateSpatialIndex) {
        return KqRespEntityAdapterToStandard.success(
                dataCatalogStoreService.addIndex(
                        dataStoreTypeId,
                        uuid,
                        parentDatasetName,
                        datasetName,
                        name,
                        isUnique,
                        isAscending,
                        fieldNames,
                        spatialIndexType,
                        autoUpdateSpatialIndex));
    }

    // rebuildSpatialIndex defaults to false and autoUpdateSpatialIndex to true, so a request that
    // names only the dataset passes false and true to the service.
    @PutMapping("/index")
    @ApiOperation(value = "更新索引(只支持空间索引)")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dataStoreTypeId", required = true, value = "数据类型"),
            @ApiImplicitParam(name = "uuid", required = true, value = "数据uuid"),
            @ApiImplicitParam(name = "parentDatasetName", value = "父数据集名称"),
            @ApiImplicitParam(name = "datasetName", required = true, value = "数据集名称"),
            @ApiImplicitParam(name = "rebuildSpatialIndex", dataTypeClass = Boolean.class, defaultValue = "false", required = true, value = "是否重建空间索引"),
            @ApiImplicitParam(name = "autoUpdateSpatialIndex", dataTypeClass = Boolean.class, defaultValue = "true", required = true, value = "是否重建空间索引"),
    })
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> updateIndex(@RequestParam("dataStoreTypeId") Integer dataStoreTypeId,
                                                                            @RequestParam(required = false) String parentDatasetName,
                                                                            @RequestParam("uuid") String uuid,
                                                                            @RequestParam @KqNotBlank(field = "datasetName") String datasetName,
                                                                            @RequestParam(defaultValue = "false") Boolean rebuildSpatialIndex,
                                                                            @RequestParam(defaultValue = "true") Boolean autoUpdateSpatialIndex) {
        return KqRespEntityAdapterToStandard.success(dataCatalogStoreService.updateIndex(dataStoreTypeId, uuid, parentDatasetName, datasetName, rebuildSpatialIndex, autoUpdateSpatialIndex));
    }

    // attributeIndex binds as a list, so a comma-separated value or repeated parameters become
    // separate names; it is null when absent. dropSpatialIndex defaults to false, so false is
    // passed unless the request sets it.
    @DeleteMapping("/index")
    @ApiOperation(value = "删除索引")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dataStoreTypeId", required = true, value = "数据类型"),
            @ApiImplicitParam(name = "uuid", required = true, value = "数据uuid"),
            @ApiImplicitParam(name = "parentDatasetName", value = "父数据集名称"),
            @ApiImplicitParam(name = "datasetName", required = true, value = "数据集名称"),
            @ApiImplicitParam(name = "dropSpatialIndex", dataTypeClass = Boolean.class, defaultValue = "false", required = true, value = "是否删除空间索引"),
            @ApiImplicitParam(name = "attributeIndex", value = "删除的索引名称,多个逗号隔开"),
    })
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> deleteIndex(@RequestParam("dataStoreTypeId") Integer dataStoreTypeId,
                                                                            @RequestParam(required = false) String parentDatasetName,
                                                                            @RequestParam("uuid") String uuid,
                                                                            @RequestParam @KqNotBlank(field = "datasetName") String datasetName,
                                                                            @RequestParam(defaultValue = "false") Boolean dropSpatialIndex,
                                                                            @RequestParam(required = false) List<String> attributeIndex) {
        return KqRespEntityAdapterToStandard.success(
                dataCatalogStoreService.deleteIndex(
                        dataStoreTypeId,
                        uuid,
                        parentDatasetName,
                        datasetName,
                        dropSpatialIndex,
                        attributeIndex));
    }

    /**
     * 根据名称判断要存储的表是否存在
     */
    @ApiOperation(value = "指定名称的数据存储是否存在")
    @RequestMapping(value = "/data/is-exist", method = {RequestMethod.GET, RequestMethod.POST})
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> isExist(@RequestParam(value = "name") String name) {
        // Maps both GET and POST, and name is required. The check goes through resourceService
        // rather than dataCatalogStoreService.
        return KqRespEntityAdapterToStandard.success(resourceService.isExistDbResource(name));
    }

}
