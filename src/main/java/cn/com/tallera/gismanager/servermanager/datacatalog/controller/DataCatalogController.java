/*
 * Exposes a REST API under "/datas" for browsing and managing a tree of data categories (folders),
 * the data connections registered in them, and their datasets, fields and features. Handlers that
 * take a category path turn it into an id first, with the literal "%2F" meaning the root (id 0).
 * Handlers that work on one data item instead call dataCatalogService.checkPermission with
 * "browse" or "edit" and read dataStoreTypeId, uuid, id, dataCategoryId and resourceId from the
 * returned map. They then delegate to dbConnService, dataCategoryService or
 * resourcePermissionService. Multi-purpose handlers branch on an "operate" value restricted by
 * @KqOptions. Import status of hosted data lives in a shared cache map keyed "categoryId.dataId".
 */
package cn.com.tallera.gismanager.servermanager.datacatalog.controller;

import cn.com.tallera.common.anno.constraint.KqOptions;
import cn.com.tallera.common.cache.IKanqCacheFacade;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.dto.FeatureCollection;
import cn.com.tallera.common.model.kqgis.dto.FieldInfo;
import cn.com.tallera.common.model.response.PageList;
import cn.com.tallera.common.model.vo.KqDataSetVO;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.servermanager.datacatalog.service.DataCatalogService;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.entity.DataCategoryEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.service.DataCategoryService;
import cn.com.tallera.gismanager.servermanager.dbmanage.datastoretype.service.DataStoreTypeService;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.service.DBConnService;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.service.DBTypeService;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.entity.DBUploadEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据目录接口
 */
@RestController
@Api(tags = "DataCatalog")
@RequestMapping(value = "/",produces = MediaType.APPLICATION_JSON_VALUE)
public class DataCatalogController {
    private static final String DATA_TYPE = "dataType";
    private static final String DICT_LIST ="dictList";
    private static final String DATA_BASE_FIELDS = "dataBaseFields";
    private static final String DATA_BASE_TYPE = "dataBaseType";
    private static final String CHECK_DB_STATUS = "checkDbStatus";
    private static final String DATA = "data";
    private static final String STATUS = "status";
    private static final String FOLDER = "folder";
    private static final String DATASET= "dataset";
    private static final String FIELD= "field";
    private static final String FEATURE= "feature";
    private static final String ADD_FEATURE= "addFeature";
    private static final String DOWNLOAD_FEATURE= "downloadFeature";

    /**
     * Field-injected collaborators; the controller keeps no request state of its own, so every
     * handler reads what it needs from these services or from the thread-local request data.
     */
    @Autowired
    DataCatalogService dataCatalogService;
    @Autowired
    DataCategoryService dataCategoryService;
    @Autowired
    ResourcePermissionService resourcePermissionService;
    @Autowired
    UserCenterServiceImpl userCenterService;
    @Autowired
    DBConnService dbConnService;
    @Autowired
    DataStoreTypeService dataStoreService;
    @Autowired
    DBTypeService dbTypeService;
    /**
     * Cache read under GlobalConstants.CUSTODY_DB_STATUS as a Map of JSONObject. Each entry is
     * keyed "dataCategoryId.dataId" and carries status, allCount, finishedCount, succeedCount and
     * message for hosted data.
     */
    @Autowired
    IKanqCacheFacade kanqCacheFacade;


    /*
     ***************************
     * get
     ***************************
     */

    /**
     * 根据操作类型查询数据类型等
     * @param operate
     * @param sqlType
     * @return
     */
    @GetMapping("/datas")
    @ApiOperation(value = "查询数据类型等",
             notes = "operate=dataType,获取数据存储类型;"
                    + "operate=dictList,获取支持建库的所有数据库类型列表;"
                    + "operate=dataBaseFields,根据数据库类型id获取属性;"
                    + "operate=dataBaseType,获取数据库列表和字段属性;"
                    + "operate=checkDbStatus,检查数据库是否能连接;"
    )
    @ApiImplicitParams({
            // These entries only document parameters for Swagger; the values actually bound come
            // from the method signature, where dbConnVO is filled from request parameters because
            // it has no binding annotation.
            @ApiImplicitParam(name = "operate", value = "操作类型(dataType,dictList,dataBaseFields,dataBaseType,checkDbStatus)", allowableValues = "dataType,dictList,dataBaseFields,dataBaseType,checkDbStatus", dataType = "String"),
            @ApiImplicitParam(name = "sqlType", value = "数据源类型(dictList,dataBaseType)", dataType = "int"),
            @ApiImplicitParam(name = "dbTypeId", value = "数据库类型Id(dataBaseFields)", dataType = "int")})
    public KqRespEntity getDataCatalog(@RequestParam @KqOptions(field = "operate", options = {DATA_TYPE,DICT_LIST,DATA_BASE_FIELDS,DATA_BASE_TYPE,CHECK_DB_STATUS})String operate,
                                       @RequestParam(required = false)Integer sqlType,
                                       @RequestParam(required = false)Integer dbTypeId,
                                       DBConnDTO dbConnVO){

        /*** 获取数据存储类型 ***/
        if(DATA_TYPE.equalsIgnoreCase(operate)) {
            // The dataType branch ignores sqlType, dbTypeId and dbConnVO and returns the whole
            // list of datastore types.
            return KqRespEntity.success(dataStoreService.list());
        }

        /*** 获取支持建库的所有数据库类型列表 ***/
        if(DICT_LIST.equalsIgnoreCase(operate)) {
            // sqlType is optional at binding and passed on unchecked, so a request without it
            // hands null to getBySqlType.
            return KqRespEntity.success(dbTypeService.getBySqlType(sqlType));
        }

        /*** 根据数据库类型id获取属性 ***/
        if(DATA_BASE_FIELDS.equalsIgnoreCase(operate)) {
            // Only this branch checks its own parameter. A missing dbTypeId raises
            // IllegalArgumentException, not the KqException the other handlers use for bad input.
            if (Objects.isNull(dbTypeId)) {
                throw new IllegalArgumentException("数据库类型id不能为空");
            }
            return KqRespEntity.success(dbTypeService.getDataStoreField(dbTypeId));
        }

        /*** 获取数据库列表和字段属性 ***/
        if(DATA_BASE_TYPE.equalsIgnoreCase(operate)){
            // Uses the same optional sqlType as dictList, also without a null check.
            return KqRespEntity.success(dbTypeService.getDataBaseDetail(sqlType));
        }

        /*** 检查数据库是否能连接 ***/
        if(CHECK_DB_STATUS.equalsIgnoreCase(operate)) {
            // dbConnVO is built by Spring from query parameters whose names match its properties,
            // so the connection to test is described field by field in the URL.
            return KqRespEntity.success(dbConnService.checkDbStatus(dbConnVO));
        }

        // Reached only when operate equals none of the five constants, ignoring case.
        throw new IllegalArgumentException("参数错误");
    }


    /*
     ***************************
     * post
     ***************************
     */

    /**
     * 上传文件
     *
     * @return
     */
    @PostMapping(value = "/datas",produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ApiOperation(value = "上传文件")
    @ApiImplicitParams({
            // Only file and nodeAlias are checked below. origSize, chunkSize, name, chunks and
            // chunk stay raw strings and go to uploadData untouched, so parsing and chunk ordering
            // are its responsibility.
            @ApiImplicitParam(name = "file",value = "文件",dataType = "MultipartFile"),
            @ApiImplicitParam(name = "nodeAlias",value = "节点别名",dataType = "String"),
            @ApiImplicitParam(name = "origSize",value = "文件大小",dataType = "String"),
            @ApiImplicitParam(name = "chunkSize",value = "分片大小",dataType = "String"),
            @ApiImplicitParam(name = "name",value = "文件名",dataType = "String"),
            @ApiImplicitParam(name = "chunks",value = "分片数",dataType = "String"),
            @ApiImplicitParam(name = "chunk",value = "分片序号",dataType = "String")
    })
    public KqRespEntity<Map<String,String>> addDataCatalog(@RequestPart(required = false,name = "file")MultipartFile file,
                                                          @RequestParam(required = false) String nodeAlias,
                                                          String origSize,
                                                          String chunkSize,
                                                          String name,
                                                          String chunks,
                                                          String chunk){
        // A missing multipart part binds to null because required=false; it is turned into a
        // BAD_REQUEST KqException instead of a binding error.
        if(null == file) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"文件不能为空");
        }
        // isBlank also rejects whitespace-only aliases such as "  ".
        if(StrUtil.isBlank(nodeAlias)){
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"数据节点别名不能为空");
        }
        // The map returned by uploadData is passed back as the response body unchanged.
        return KqRespEntity.success(dbConnService.uploadData(file,nodeAlias, origSize, chunkSize, name, chunks, chunk));
    }

    /*
     ***************************
     * delete
     ***************************
     */

    /**
     * 删除第一层目录
     * @param folderName
     * @return
     */
    @DeleteMapping("/datas")
    @ApiOperation(value = "删除第一层目录")
    @ApiImplicitParam(name = "folderName", value = "目录名称", required = true, dataType = "String")
    public KqRespEntity<Boolean> deleteDataCatalog(@RequestParam String folderName){
        // folderName goes to getCategoryTree as a full path, where 0 means "not found". A dotted
        // value such as "a.b" can therefore resolve a nested folder, not only a first-level one.
        int folderId = dataCategoryService.getCategoryTree(folderName);
        if(folderId == 0){
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("[%s]服务目录不存在", folderName));
        }
        // Deletes by the resolved id; whether child folders or their data go with it is decided
        // inside removeById.
        dataCategoryService.removeById(folderId);
        return KqRespEntity.success(true);
    }


    /*
     ***************************
     * get
     ***************************
     */

    /**
     * 自管数据列表/数据目录
     *
     * @param dataCategoryPath
     * @param datastoreTypeId
     * @param pageNum
     * @param pageSize
     * @param orderParam
     * @param orderType
     * @param folderId
     * @return
     */
    @GetMapping("/datas/{dataCategoryPath}")
    @ApiOperation(value = "查询目录、数据列表",
            notes = "operate=data,查询目录;"
                    + "operate=folder,数据列表;"
                    + "operate=status,查询数据入库状态")
    @ApiImplicitParams({
            // Swagger metadata only; datastoreTypeId and dbTypes actually bind as arrays, so a
            // parameter may be repeated to pass several values.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "operate", value = "操作类型(data数据,folder目录)", allowableValues = "data,folder,status", dataType = "String"),
            @ApiImplicitParam(name = "datastoreTypeId", value = "数据类型(1自管,2托管)", dataType = "String"),
            @ApiImplicitParam(name = "dbTypes", value = "数据库类型", dataType = "String"),
            @ApiImplicitParam(name = "pageNum", value = "页码", dataType = "int"),
            @ApiImplicitParam(name = "pageSize", value = "每页条数", dataType = "int"),
            @ApiImplicitParam(name = "orderParam", value = "排序字段", dataType = "String"),
            @ApiImplicitParam(name = "orderType", value = "排序类型(asc升序,desc降序)", dataType = "String"),
            @ApiImplicitParam(name = "search", value = "搜索关键字", dataType = "String"),
            @ApiImplicitParam(name = "folderId", value = "目录id(folder)", dataType = "int"),
            @ApiImplicitParam(name = "custodyId", value = "托管数据id(status)", dataType = "int")
    })
    public KqRespEntity getFolderAndData(@PathVariable("dataCategoryPath") String dataCategoryPath,
                                   @RequestParam @KqOptions(field = "operate", options = {DATA,FOLDER,STATUS}) String operate,
                                   @RequestParam(required = false) Integer[] datastoreTypeId,
                                   @RequestParam(required = false) String[] dbTypes,
                                   @RequestParam(defaultValue = "1")int pageNum,
                                   @RequestParam(defaultValue = "10")int pageSize,
                                   @RequestParam(required = false,defaultValue = "modifyTime")String orderParam,
                                   @RequestParam(required = false ,defaultValue = "desc")String orderType,
                                   @RequestParam(required = false)String search,
                                   @RequestParam(required = false)Integer folderId,
                                   @RequestParam(required = false)Integer custodyId) {
        // 0 stands for the root category and is kept when the path is the root marker.
        int dataCategoryId =0;
        /** 根目录特殊处理 */
        if (!Objects.equals("%2F", dataCategoryPath)){
            dataCategoryId = dataCategoryService.getCategoryTree(dataCategoryPath);
            if (dataCategoryId == 0 ){ throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"服务目录不存在"); }
        }
        /** 查询数据*/
        if(DATA.equalsIgnoreCase(operate)){
            // Fetches every row (page 1, size Integer.MAX_VALUE) because the dbTypes and
            // permission filters below run in memory. Paging at the service would yield short or
            // empty pages once items are filtered out.
            PageList<DBConnDTO> page = dbConnService.getFolderDatas(datastoreTypeId,dataCategoryId,1,Integer.MAX_VALUE,orderParam,orderType,search);
            List<DBConnDTO> list = page.getContent();
            // An empty result is still wrapped in a PageList with the caller's pageNum and
            // pageSize, so the response keeps the same shape as a non-empty one.
            if(CollUtil.isEmpty(list)) {
                return KqRespEntity.success(new PageList<DBConnDTO>(pageNum,pageSize).paging(list));
            }

            // 拦截权限,设置owner和授权信息permissionDetails
            String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
            // With no dbTypes every item passes the first filter. Otherwise getConnecttype must
            // equal one of the given strings exactly, via equals. Items that survive must also
            // pass the "search" permission check on their resourceId.
            List<DBConnDTO> collect = list.stream().filter(conn -> {
                if (ArrayUtil.isEmpty(dbTypes)){return  true; }
                return ArrayUtils.contains(dbTypes,conn.getConnecttype());
            }).filter(conn -> {
                return resourcePermissionService.check(conn.getResourceId(), uaToken, "search");
            }).collect(Collectors.toList());

            // Decoration runs over the whole filtered list before paging, so owner, permission and
            // cache lookups happen for every visible item, not just the requested page.
            collect.forEach(conn -> {
                // A numeric owner is taken as a user cid and replaced by that user's cname, or by
                // "系统管理员" when the lookup returns null. A non-numeric owner is left as it is.
                if (NumberUtil.isNumber(conn.getOwner())) {
                    JSONObject personnelEntity = userCenterService.getByCid(conn.getOwner(),uaToken);
                    conn.setOwner(personnelEntity==null?"系统管理员":personnelEntity.getString("cname"));
                }
                // Attaches the caller's permission details for this resource so the client can
                // tell which actions it may offer.
                conn.setPermissionDetails(resourcePermissionService.getDetailBy(conn.getResourceId(), uaToken));

                // 如果是托管服务
                if (conn.getDatastoreTypeId() == 2) {
                    // 获取托管服务状态
                    Map<String, JSONObject> map = kanqCacheFacade.get(GlobalConstants.CUSTODY_DB_STATUS, Map.class);
                    if (MapUtil.isNotEmpty(map)){
                        // Key is category id, a dot, then data id; for example category 5 and data
                        // 12 give "5.12". The delete handler builds the same format when it prunes
                        // entries.
                        JSONObject jsonObject = map.get(conn.getDataCategoryId()+"."+ conn.getId());
                        // Without a matching entry the item keeps whatever status values
                        // getFolderDatas already set.
                        if(MapUtil.isNotEmpty(jsonObject)) {
                            conn.setStatus(jsonObject.getInteger("status"));
                            conn.setAllCount(jsonObject.getInteger("allCount"));
                            conn.setFinishedCount(jsonObject.getInteger("finishedCount"));
                            conn.setSucceedCount(jsonObject.getInteger("succeedCount"));
                            conn.setMessage(jsonObject.getString("message"));
                        }
                    }
                }
            });
            // The filtered list, not the raw service page, is handed to paging with the requested
            // pageNum and pageSize, so hidden items cannot appear on any page.
            return KqRespEntity.success(new PageList<DBConnDTO>(pageNum,pageSize).paging(collect));
        }


        /** 查询目录 */
        if (FOLDER.equalsIgnoreCase(operate)) {
            // The entity serves as a query example: parentId selects the children of the resolved
            // category, 0 at the root, and a given folderId narrows the lookup to that one folder.
            DataCategoryEntity kqDataCategory = new DataCategoryEntity();
            kqDataCategory.setParentId(dataCategoryId);
            if (Objects.nonNull(folderId)) {
                kqDataCategory.setId(folderId);
            }
            return KqRespEntity.success(dataCatalogService.getCategory(kqDataCategory));
        }

        /** 托管数据入库状态 */
        if(STATUS.equalsIgnoreCase(operate)){
            // custodyId is optional at binding but required for the status branch only.
            if (Objects.isNull(custodyId)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"托管数据id不能为空");
            }
            // At the root dataCategoryId is 0 and is passed on as such.
            return KqRespEntity.success(dataCatalogService.custodyStatus(dataCategoryId, custodyId));
        }
        // Fallback when operate matches none of data, folder or status.
        throw new IllegalStateException("操作类型错误");
    }


    /*
     ***************************
     * post
     ***************************
     */

    /**
     * 添加自管，托管数据
     *
     * @param dataCategoryPath
     * @param operate
     * @param datastoreTypeId 数据类型(1自管,2托管)
     * @return
     */
    @PostMapping("/datas/{dataCategoryPath}")
    @ApiOperation(value = "添加目录、自管托管数据",
            notes = "operate=data,dataType=1,添加自管数据,dataType=2,添加托管数据;" +
            "operate=folder,添加目录")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "operate", value = "操作类型(data数据,folder目录)", allowableValues = "data,folder", dataType = "String"),
            @ApiImplicitParam(name = "datastoreTypeId", value = "数据类型(1自管,2托管)", allowableValues = "1,2", dataType = "int"),
            @ApiImplicitParam(name = "typeName", value = "目录名称(folder)", dataType = "String"),
            @ApiImplicitParam(name = "comments", value = "描述(folder)", dataType = "String"),
            @ApiImplicitParam(name = "sortNo", value = "序号(folder)", dataType = "int"),
            @ApiImplicitParam(name = "nodeAlias", value = "节点别名(data)", dataType = "String"),
            @ApiImplicitParam(name = "destDir", value = "目标目录(data)", dataType = "String"),
            @ApiImplicitParam(name = "fileType", value = "文件类型(data)", dataType = "String"),
    })
    @Transactional(rollbackFor = Exception.class)
    public KqRespEntity addFolderAndData(@PathVariable("dataCategoryPath") String dataCategoryPath,
                                     @RequestParam @KqOptions(field = "operate", options = {DATA,FOLDER}) String operate,
                                     @RequestParam(required = false) Integer datastoreTypeId,
                                     @RequestParam(required = false) String typeName,
                                     @RequestParam(required = false) String comments,
                                     @RequestParam(defaultValue = "1")int sortNo,
                                     @RequestParam(required = false) String nodeAlias,
                                     @RequestParam(required = false) String destDir,
                                     @RequestParam(required = false) String fileType,
                                     DBUploadEntity kqDataBaseUpload,
                                     DBConnDTO dbConnVO) {
        // Same root handling as the GET handler: "%2F" keeps 0, any other path must resolve or the
        // request fails. The whole method runs in one transaction rolled back on any Exception, so
        // a failure in a later service call also undoes an earlier save.
        int dataCategoryId = 0;
        /** 根目录特殊处理 */
        if (!Objects.equals("%2F", dataCategoryPath)){
            dataCategoryId = dataCategoryService.getCategoryTree(dataCategoryPath);
            if (dataCategoryId == 0 ){ throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"服务目录不存在"); }
        }

        /** 添加数据 */
        if (DATA.equalsIgnoreCase(operate)) {
            // Objects.equals compares the boxed value without unboxing, so a missing
            // datastoreTypeId falls through to the final else and raises "数据类型错误" rather than a
            // NullPointerException.
            if(Objects.equals(1, datastoreTypeId)) { // 添加自管数据
                // The category is set before saving, so the permission record is created against
                // the category named in the path.
                dbConnVO.setDataCategoryId(dataCategoryId);
                // A null return means the save did not produce a record. It is reported as
                // success(false) rather than an exception, so callers must read the body to learn
                // whether data was added.
                DBConnDTO kqDataBaseConnVO = resourcePermissionService.save(dbConnVO);
                if (Objects.isNull(kqDataBaseConnVO)) {
                    return KqRespEntity.success(false);
                }
                // The category is set again and the id cleared on the returned object, so
                // registerSelfManagementDbData receives no id carried over from the permission
                // save.
                kqDataBaseConnVO.setDataCategoryId(dataCategoryId);
                kqDataBaseConnVO.setId(null);
                dbConnService.registerSelfManagementDbData(kqDataBaseConnVO);
            } else if (Objects.equals(2, datastoreTypeId)) { // 添加托管数据
                // Hosted data follows the same sequence with DBUploadEntity: set category, save
                // the permission record, stop with success(false) on null.
                kqDataBaseUpload.setDataCategoryId(dataCategoryId);
                DBUploadEntity upload = resourcePermissionService.save(kqDataBaseUpload);
                if (Objects.isNull(upload)) {
                    return KqRespEntity.success(false);
                }
                upload.setDataCategoryId(dataCategoryId);
                upload.setId(null);
                // Hosted data returns the result of custody directly, while the self-managed
                // branch ends with the shared SUCCESS constant.
                return dataCatalogService.custody(nodeAlias,destDir, fileType,upload);
            }else{
                // Any datastoreTypeId other than 1 or 2, including null, ends here.
                throw new IllegalStateException("数据类型错误");
            }
            // Only the self-managed branch reaches this return.
            return KqRespEntity.SUCCESS;
        }

        /** 添加目录*/
        if (FOLDER.equalsIgnoreCase(operate)) {
            // isEmpty rejects null and "" but accepts whitespace, unlike the update handler, which
            // uses isBlank for the same field.
            if (StrUtil.isEmpty(typeName)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"目录名称不能为空");
            }
            // A null id makes save create a new folder whose parent is the resolved category, 0 at
            // the root; sortNo defaults to 1.
            dataCategoryService.save(null, dataCategoryId, typeName,comments,sortNo);
            return KqRespEntity.success(true);
        }
        throw new IllegalStateException("操作类型错误");
    }

    /**
     * 修改数据目录、数据
     *
     * @param dataCategoryPath
     * @param operate
     * @param folderId
     * @param typeName
     * @param comments
     * @param sortNo
     * @param dataName
     * @param name
     * @param description
     * @return
     */
    @PutMapping("/datas/{dataCategoryPath}")
    @ApiOperation(value = "修改数据目录、数据", notes = "operate=data,修改数据;" +
            "operate=folder,修改目录")
    @ApiImplicitParams({
            // Swagger metadata only. folderId, typeName, comments and sortNo serve operate=folder;
            // dataName, name and description serve operate=data.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "operate", value = "操作类型(data数据,folder目录)", allowableValues = "data,folder", dataType = "String"),
            @ApiImplicitParam(name = "folderId", value = "数据目录id", dataType = "int"),
            @ApiImplicitParam(name = "typeName", value = "数据目录名称", dataType = "String"),
            @ApiImplicitParam(name = "comments", value = "描述", dataType = "String"),
            @ApiImplicitParam(name = "sortNo", value = "序号", dataType = "int"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", dataType = "String"),
            @ApiImplicitParam(name = "name", value = "更新后的数据名称", dataType = "String"),
            @ApiImplicitParam(name = "description", value = "数据描述", dataType = "String")
    })
    public KqRespEntity<Boolean> updateFolder(@PathVariable("dataCategoryPath") String dataCategoryPath,
                        @RequestParam @KqOptions(field = "operate", options = {DATA,FOLDER}) String operate,
                        @RequestParam(required = false) Integer folderId,
                        @RequestParam(required = false) String typeName,
                        @RequestParam(required = false) String comments,
                        @RequestParam(defaultValue = "1") int sortNo,
                        @RequestParam(required = false) String dataName,
                        @RequestParam(required = false) String name,
                        @RequestParam(required = false) String description) {
        // Root handling as elsewhere. In the data branch this id is later replaced by the value
        // returned from checkPermission.
        int dataCategoryId = 0;
        /** 根目录特殊处理 */
        if (!Objects.equals("%2F", dataCategoryPath)){
            dataCategoryId = dataCategoryService.getCategoryTree(dataCategoryPath);
            if (dataCategoryId == 0 ){ throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"服务目录不存在"); }
        }
        /** 修改数据 */
        if (DATA.equalsIgnoreCase(operate)) {
            // dataName is required for data edits because it selects the item inside the category
            // path.
            if (StrUtil.isEmpty(dataName)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"数据名称不能为空");
            }
            // Checks "edit" rights and returns the item's keys. Each value is read through
            // toString, so the map may hold numbers or numeric strings.
            Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, "edit");
            int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
            // The category id from the permission map replaces the one resolved from the path, so
            // both updates below use the id stored with the item.
            dataCategoryId = Integer.parseInt(map.get("dataCategoryId").toString());
            int dataId = Integer.parseInt(map.get("id").toString());
            Integer resourceId = Integer.valueOf(map.get("resourceId").toString());

            // 1 更新资源权限信息
            boolean updateFlag = true;

            if (StrUtil.isNotBlank(name)) {
                // A rename is applied to the permission record first; if that reports false, the
                // data record is not touched and success(false) is returned.
                updateFlag = resourcePermissionService.update(dataCategoryId, name, resourceId);
            }
            if(!updateFlag) {
                return KqRespEntity.success(false);
            }

            // 2 更新数据信息
            dbConnService.update(datastoreTypeId, dataId, dataCategoryId, name, description);
            return KqRespEntity.success(true);
        }

        /** 修改目录 */
        if (FOLDER.equalsIgnoreCase(operate)) {
            // Both the folder id and a non-blank name are required to edit a folder.
            if (Objects.isNull(folderId)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"目录id不能为空");
            }
            if (StrUtil.isBlank(typeName)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"目录名称不能为空");
            }
            // A non-null id makes save update that folder. The resolved path category is passed as
            // its parent, so the path must name the folder's parent; at the root the parent is 0.
            dataCategoryService.save(folderId, dataCategoryId, typeName, comments,sortNo);
            return KqRespEntity.success(true);
        }
        throw new IllegalStateException("操作类型错误");
    }


    /*
     ***************************
     * delete
     ***************************
     */

    /**
     * 删除数据目录、数据
     *
     * @param dataCategoryPath
     * @param operate
     * @param folderName
     * @param dataName
     * @return
     */
    @DeleteMapping("/datas/{dataCategoryPath}")
    @ApiOperation(value = "删除数据、目录", notes = "operate=data,删除数据; operate=folder,删除目录")
    @ApiImplicitParams({
            // Swagger metadata only; folderName serves operate=folder and dataName serves
            // operate=data.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "operate", value = "操作类型(data数据,folder目录)", allowableValues = "data,folder", dataType = "String"),
            @ApiImplicitParam(name = "folderName", value = "目录名称", dataType = "String"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", dataType = "String")
    })
    public KqRespEntity<Boolean> deleteDataAndFolder(@PathVariable("dataCategoryPath") String dataCategoryPath,
                              @RequestParam @KqOptions(field = "operate", options = {DATA,FOLDER}) String operate,
                              @RequestParam(required = false) String folderName,
                              @RequestParam(required = false) String dataName) {
        // Root handling as elsewhere; here the error message also echoes the path that failed to
        // resolve.
        int dataCategoryId = 0;
        /** 根目录特殊处理 */
        if (!Objects.equals("%2F", dataCategoryPath)){
            dataCategoryId = dataCategoryService.getCategoryTree(dataCategoryPath);
            if (dataCategoryId == 0 ){ throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("[%s]服务目录不存在", dataCategoryPath)); }
        }
        /** 删除目录 */
        if (FOLDER.equalsIgnoreCase(operate)) {
            // folderName is a child name relative to the path, not a full path.
            if (StrUtil.isEmpty(folderName)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"所删除的目录名称不能为空");
            }
            // The child path is built by joining with a dot: at the root it is just folderName,
            // otherwise for example path "a.b" and folder "c" give "a.b.c".
            String categoryPath = dataCategoryId == 0 ? folderName : dataCategoryPath + "." + folderName;
            int folderId = dataCategoryService.getCategoryTree(categoryPath);
            // 0 from getCategoryTree means no folder exists at the built path.
            if(folderId == 0){
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("[%s]服务目录不存在", folderName));
            }
            dataCategoryService.removeById(folderId);
            return KqRespEntity.success(true);
        }

        /** 删除数据 */
        if (DATA.equalsIgnoreCase(operate)) {
            // dataName selects the item inside the path, as in the update handler.
            if (StrUtil.isEmpty(dataName)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"数据名称不能为空");
            }
            // Deleting data needs "edit" rights, the same level as updating.
            Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, "edit");
            int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
            // resourceId is cast directly to Integer on the next line, not parsed, so this branch
            // needs the map to hold an Integer under that key.
            int id = Integer.parseInt(map.get("id").toString());

            // 1 删除资源权限信息
            boolean deleteFlag = resourcePermissionService.removeBy((Integer) map.get("resourceId"));
            // The permission record is removed first; if that reports false, neither the cache
            // entry nor the data record is touched.
            if(!deleteFlag){
                return KqRespEntity.success( false);
            }

            // 2 托管数据则清除其入库状态缓存
            if(2 == datastoreTypeId) {
                // The cache key here is built from the id resolved from the path plus the data id,
                // for example "3.7". The entry is removed from the map returned by the cache; the
                // listing reads entries by the same "category.id" format.
                Map<String, JSONObject> statusMap = kanqCacheFacade.get(GlobalConstants.CUSTODY_DB_STATUS, Map.class);
                if(MapUtil.isNotEmpty(statusMap)) {
                    statusMap.remove(dataCategoryId +"."+ id);
                }
            }
            // 3 删除数据信息
            dbConnService.delete(datastoreTypeId, id);
            // Reached only after the permission record was removed and the data delete returned
            // without an exception.
            return KqRespEntity.success(true);
        }
        throw new IllegalStateException("操作类型错误");
    }


    /*
     ***************************
     * get
     ***************************
     */

    /**
     * 查询数据详细信息
     *
     * @param dataCategoryPath
     * @param dataName
     * @return
     */
    @GetMapping("/datas/{dataCategoryPath}/{dataName}")
    @ApiOperation(value = "查询数据详细信息")
    @ApiImplicitParams({
            // Swagger metadata only; both values are path segments and both are required.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", required = true, dataType = "String")
    })
    public KqRespEntity<DBConnDTO> getDataDetails(@PathVariable("dataCategoryPath") String dataCategoryPath,
                                               @PathVariable("dataName") String dataName){
        // Needs only "browse" rights. The type id, category id and uuid from the returned map
        // locate the data record.
        Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, "browse");
        int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
        int dataCategoryId = Integer.parseInt(map.get("dataCategoryId").toString());
        String dcGuid = map.get("uuid").toString();
        // The uuid from the permission map, not dataName, identifies the record for getData.
        return KqRespEntity.success(dbConnService.getData(datastoreTypeId, dataCategoryId, dcGuid));
    }

    /*
     ***************************
     * put
     ***************************
     */

    /**
     * 更新数据
     *
     * @param dataCategoryPath
     * @param dataName
     * @param name
     * @param description
     * @return
     */
    @Deprecated
    @PutMapping("/datas/{dataCategoryPath}/{dataName}")
    @ApiOperation(value = "更新数据")
    @ApiImplicitParams({
            // Swagger metadata for an older form of the data edit, where dataName is a path
            // segment instead of a query parameter.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "name", value = "更新后的数据名称", dataType = "String"),
            @ApiImplicitParam(name = "description", value = "数据描述", dataType = "String")
    })
    @Transactional(rollbackFor = Exception.class)
    public KqRespEntity<Boolean> updateData(@PathVariable("dataCategoryPath") String dataCategoryPath,
                               @PathVariable("dataName") String dataName,
                               @RequestParam(value = "name", required = false) String name,
                               @RequestParam(value = "description", required = false) String description){

        // Same steps as the data branch of PUT /datas/{dataCategoryPath}: check "edit" rights,
        // rename the permission record if a name is given, then update the data record. Unlike
        // that handler, this one runs in a transaction rolled back on any Exception.
        Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, "edit");

        int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
        int dataCategoryId = Integer.parseInt(map.get("dataCategoryId").toString());
        int id = Integer.parseInt(map.get("id").toString());
        // resourceId is parsed from its string form, so this handler accepts a number or a numeric
        // string under that key.
        Integer resourceId = Integer.valueOf(map.get("resourceId").toString());

        // 1 更新资源权限信息
        boolean updateFlag = true;
        // With a blank name the permission record keeps its name and only the description path of
        // the update runs.
        if (StrUtil.isNotBlank(name)) {
            updateFlag = resourcePermissionService.update(dataCategoryId, name, resourceId);
        }
        // A false result from the permission rename stops before the data record is changed.
        if(!updateFlag) {
            return KqRespEntity.success(false);
        }

        // 2 更新数据信息
        dbConnService.update(datastoreTypeId, id, dataCategoryId, name, description);
        return KqRespEntity.success(true);
    }


    /*
     ***************************
     * get
     ***************************
     */

    /**
     * 查询数据集、要素表
     *
     * @param dataCategoryPath
     * @param dataName
     * @param datastoreType
     * @param dataType
     * @param parentDataSetName
     * @param geometryType
     * @param datasetType
     * @param isRecurse
     * @return
     */
    @GetMapping("/datas/{dataCategoryPath}/{dataName}/{datastoreType}/{dataType}")
    @ApiOperation(value = "查询数据集、要素表")
    @ApiImplicitParams({
            // Swagger metadata only; datastoreType and dataType are restricted again at binding by
            // @KqOptions.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "datastoreType", value = "数据源类型(自管self，托管host)", allowableValues = "self,host", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataType", value = "数据类型(共享文件share,空间数据spatial,瓦片缓存tilecache)", allowableValues = "share,spatial,tilecache", required = true, dataType = "String"),
            @ApiImplicitParam(name = "parentDataSetName", value = "父数据集名称", dataType = "String"),
            @ApiImplicitParam(name = "geometryType", value = "几何类型", dataType = "String"),
            @ApiImplicitParam(name = "datasetType", value = "数据集类型", dataType = "String"),
            @ApiImplicitParam(name = "isRecurse", value = "是否递归", dataType = "Boolean")
    })
    public KqRespEntity<List<KqDataset>> dataSetList(@PathVariable("dataCategoryPath") String dataCategoryPath,
                                               @PathVariable("dataName") String dataName,
                                               @PathVariable("datastoreType") @KqOptions(field = "datastoreType", options = {"self","host"})String datastoreType,
                                               @PathVariable("dataType") @KqOptions(field = "dataType", options = {"share","spatial","tilecache"}) String dataType,
                                               @RequestParam(required = false) String parentDataSetName,
                                               @RequestParam(required = false)String[] geometryType,
                                               @RequestParam(required = false)String[] datasetType,
                                               @RequestParam(defaultValue = "false")Boolean isRecurse){

        // The five-argument check also takes datastoreType and dataType, so the permission lookup
        // is narrowed by source kind and data kind as well as by path and name.
        Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, datastoreType, dataType, "browse");

        int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
        String dcGuid = map.get("uuid").toString();

        // A minimal DTO holding only the type id and uuid is enough for dbConnService to locate
        // the data source.
        DBConnDTO kqDataBaseConnVO = new DBConnDTO();
        kqDataBaseConnVO.setDatastoreTypeId(datastoreTypeId);
        kqDataBaseConnVO.setUuid(dcGuid);

        // geometryType and datasetType may be null or contain several values; isRecurse defaults
        // to false.
        return KqRespEntity.success(dbConnService.getDataSetList(kqDataBaseConnVO, parentDataSetName, geometryType, datasetType, isRecurse));
    }



    /*
     ***************************
     * post
     ***************************
     */

    /**
     * 创建数据集、要素表
     *
     * @param dataCategoryPath
     * @param dataName
     * @param datastoreType
     * @param dataType
     * @return
     */
    @PostMapping("/datas/{dataCategoryPath}/{dataName}/{datastoreType}/{dataType}")
    @ApiOperation(value = "创建数据集、要素表")
    @ApiImplicitParams({
            // Swagger metadata only; the dataset definition itself binds into the validated
            // KqDataSetVO.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "datastoreType", value = "数据源类型(自管self，托管host)", allowableValues = "self,host", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataType", value = "数据类型(共享文件share,空间数据spatial,瓦片缓存tilecache)", allowableValues = "share,spatial,tilecache", required = true, dataType = "String")
    })
    public KqRespEntity<String> createDataSet(@PathVariable("dataCategoryPath") String dataCategoryPath,
                                       @PathVariable("dataName") String dataName,
                                       @PathVariable("datastoreType") @KqOptions(field = "datastoreType", options = {"self","host"})String datastoreType,
                                       @PathVariable("dataType") @KqOptions(field = "dataType", options = {"share","spatial","tilecache"}) String dataType,
                                       @Valid KqDataSetVO kqDataSetVO){
        // KqDataSetVO is marked @Valid, so Spring validates it while binding, before this check
        // runs; invalid input fails before any permission lookup.
        Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, datastoreType, dataType, "edit");
        int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
        String dcGuid = map.get("uuid").toString();
        // The string returned by addDataSet becomes the response body.
        return KqRespEntity.success(dbConnService.addDataSet(datastoreTypeId, dcGuid, kqDataSetVO));
    }

    /*
     ***************************
     * delete
     ***************************
     */

    /**
     * 删除数据集、要素表
     *
     * @param dataCategoryPath
     * @param dataName
     * @param datastoreType
     * @param dataType
     * @param dataSetName
     * @param parentDatasetName
     * @param delParentDataset
     * @return
     */
    @DeleteMapping("/datas/{dataCategoryPath}/{dataName}/{datastoreType}/{dataType}")
    @ApiOperation(value = "删除数据集、要素表")
    @ApiImplicitParams({
            // Swagger metadata only; dataSetName is the one required query parameter.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "datastoreType", value = "数据源类型(自管self，托管host)", allowableValues = "self,host", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataType", value = "数据类型(共享文件share,空间数据spatial,瓦片缓存tilecache)", allowableValues = "share,spatial,tilecache", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataSetName", value = "数据集名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "parentDatasetName", value = "父数据集名称", dataType = "String"),
            @ApiImplicitParam(name = "delParentDataset", value = "是否删除父数据集", dataType = "Boolean")
    })
    public KqRespEntity<Boolean> deleteDataSet(@PathVariable("dataCategoryPath") String dataCategoryPath,
                               @PathVariable("dataName") String dataName,
                               @PathVariable("datastoreType") @KqOptions(field = "datastoreType", options = {"self","host"})String datastoreType,
                               @PathVariable("dataType") @KqOptions(field = "dataType", options = {"share","spatial","tilecache"})String dataType,
                               @RequestParam("dataSetName") String dataSetName,
                               @RequestParam(required = false) String parentDatasetName,
                               @RequestParam(defaultValue = "false")Boolean delParentDataset){

        // Deleting a dataset needs "edit" rights on the owning data item.
        Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, datastoreType, dataType, "edit");

        int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
        String dcGuid = map.get("uuid").toString();

        // parentDatasetName may be null; delParentDataset defaults to false and is passed with it
        // so the service can also remove the parent dataset.
        return KqRespEntity.success(dbConnService.delDataSet(datastoreTypeId, dcGuid, parentDatasetName, dataSetName, delParentDataset));
    }


    /*
     ***************************************************************************
     * 数据集、字段、结果集
     ***************************************************************************
     */

    /*
     ***************************
     * get
     ***************************
     */

    /**
     * 获取数据集[元数据信息/所有字段/结果集]
     *
     * @param dataCategoryPath
     * @param dataName
     * @param dataSetName
     * @param datastoreType
     * @param dataType
     * @param parentDatasetName
     * @param operate
     * @param startIndex
     * @param toIndex
     * @param filter
     * @param hasGeometry
     * @return
     */
    @GetMapping("/datas/{dataCategoryPath}/{dataName}/{datastoreType}/{dataType}/{dataSetName}")
    @ApiOperation(value = "获取数据集[元数据信息/所有字段/结果集]",
        notes = "operate=dataset,获取数据集元数据信息;"
            + "operate=field,获取数据集字段;"
            + "operate=dataset,获取数据集结果集")
    @ApiImplicitParams({
            // Swagger metadata only; startIndex, toIndex, filter and hasGeometry matter only for
            // operate=feature.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "datastoreType", value = "数据源类型(自管self，托管host)", allowableValues = "self,host", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataType", value = "数据类型(共享文件share,空间数据spatial,瓦片缓存tilecache)", allowableValues = "share,spatial,tilecache", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataSetName", value = "数据集名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "parentDatasetName", value = "父数据集名称", dataType = "String"),
            @ApiImplicitParam(name = "operate", allowableValues = "dataset, field, feature", value = "操作类型", dataType = "String"),
            @ApiImplicitParam(name = "startIndex", value = "开始索引(feature)", dataType = "Integer"),
            @ApiImplicitParam(name = "toIndex", value = "结束索引(feature)", dataType = "Integer"),
            @ApiImplicitParam(name = "filter", value = "过滤条件(feature)", dataType = "String"),
            @ApiImplicitParam(name = "hasGeometry", value = "是否包含几何信息(feature有效)", dataType = "Boolean")
    })
    public KqRespEntity getDataSetAndFieldAndFeature(@PathVariable("dataCategoryPath") String dataCategoryPath,
                                                  @PathVariable("dataName") String dataName,
                                                  @PathVariable("dataSetName") String dataSetName,
                                                  @PathVariable("datastoreType") @KqOptions(field = "datastoreType", options = {"self","host"})String datastoreType,
                                                  @PathVariable("dataType") @KqOptions(field = "dataType", options = {"share","spatial","tilecache"})String dataType,
                                                  @RequestParam(required = false) String parentDatasetName,
                                                  @KqOptions(field = "operate", options = {DATASET,FIELD,FEATURE}) @RequestParam String operate,
                                                  @RequestParam(defaultValue = "0")Integer startIndex,
                                                  @RequestParam(defaultValue = "19")Integer toIndex,
                                                  @RequestParam(required = false) String filter,
                                                  @RequestParam(defaultValue = "false")Boolean hasGeometry){
        // All three operations need only "browse" rights, checked once before branching.
        Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, datastoreType, dataType, "browse");

        int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
        String uuid = map.get("uuid").toString();

        // The same type-id-plus-uuid DTO is used for the metadata and field branches; the feature
        // branch passes uuid and type id separately.
        DBConnDTO kqDataBaseConnVO = new DBConnDTO();
        kqDataBaseConnVO.setDatastoreTypeId(datastoreTypeId);
        kqDataBaseConnVO.setUuid(uuid);

        /** 获取数据集元数据信息 */
        if(DATASET.equalsIgnoreCase(operate)) {
            // parentDatasetName may be null when the dataset has no parent.
            return KqRespEntity.success(dbConnService.datasetInfo(kqDataBaseConnVO, dataSetName, parentDatasetName));
        }

        /** 获取数据集字段 */
        if(FIELD.equalsIgnoreCase(operate)) {
            // null as the last argument asks for every field, whereas the single-field handler
            // below passes a one-name list.
            List<FieldInfo> fields = dbConnService.getFieldInfo(kqDataBaseConnVO, dataSetName, parentDatasetName, null);
            // Fields are wrapped under the key "fields", the same shape the single-field handler
            // returns.
            return KqRespEntity.success(MapUtil.of("fields", FieldInfo.toMap(fields)));
        }

        /** 获取数据集结果集 */
        if(FEATURE.equalsIgnoreCase(operate)) {
            // startIndex and toIndex default to 0 and 19; filter may be null and hasGeometry
            // defaults to false, so geometry is left out unless requested.
            return KqRespEntity.success(dbConnService.getFeature(uuid, datastoreTypeId, parentDatasetName, dataSetName, startIndex, toIndex, filter, hasGeometry));
        }
        throw new IllegalStateException("操作类型错误");
    }

    /*
     ***************************
     * put
     ***************************
     */

    /**
     * 编辑数据集、结果集。operate=dataset,编辑数据集;operate=field,编辑字段(暂不支持);operate=feature,编辑结果集;
     *
     * @param dataCategoryPath
     * @param dataName
     * @param dataSetName
     * @param datastoreType
     * @param dataType
     * @param parentDatasetName
     * @param operate
     * @param datasetType
     * @param name
     * @param srs
     * @param geoJsonString
     * @return
     */
    @PutMapping("/datas/{dataCategoryPath}/{dataName}/{datastoreType}/{dataType}/{dataSetName}")
    @ApiOperation(value = "编辑数据集、结果集。operate=dataset,编辑数据集;operate=field,编辑字段(暂不支持);operate=feature,编辑结果集;")
    @ApiImplicitParams({
            // Swagger metadata only; datasetType, name and srs serve operate=dataset and
            // geoJsonString serves operate=feature.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "datastoreType", value = "数据源类型(自管self，托管host)", allowableValues = "self,host", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataType", value = "数据类型(共享文件share,空间数据spatial,瓦片缓存tilecache)", allowableValues = "share,spatial,tilecache", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataSetName", value = "数据集名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "operate", allowableValues = "dataset, field, feature", value = "操作类型", dataType = "String"),
            @ApiImplicitParam(name = "parentDatasetName", value = "父数据集名称", dataType = "String"),
            @ApiImplicitParam(name = "datasetType", value = "数据集类型(dataset)", dataType = "String"),
            @ApiImplicitParam(name = "name", value = "数据集名称(dataset)", dataType = "String"),
            @ApiImplicitParam(name = "srs", value = "空间参考系(dataset)", dataType = "String"),
            @ApiImplicitParam(name = "geoJsonString", value = "GeoJson字符串(feature)", dataType = "String")
    })
    public KqRespEntity updateDataSetAndFeature(@PathVariable("dataCategoryPath") String dataCategoryPath,
                                            @PathVariable("dataName") String dataName,
                                            @PathVariable("dataSetName") String dataSetName,
                                            @PathVariable("datastoreType") @KqOptions(field = "datastoreType", options = {"self","host"} )String datastoreType,
                                            @PathVariable("dataType") @KqOptions(field = "dataType", options = {"share","spatial","tilecache"} )String dataType,
                                            @RequestParam(required = false) String parentDatasetName,
                                            @KqOptions(field = "operate", options = {DATASET,FIELD,FEATURE})@RequestParam String operate,
                                            @RequestParam(required = false) String datasetType,
                                            @RequestParam(required = false) String name,
                                            @RequestParam(required = false) String srs,
                                            @RequestParam(required = false) String geoJsonString
    ){
        // Every operate value, including the rejected field branch, first goes through the "edit"
        // permission check.
        Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, datastoreType, dataType, "edit");

        int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
        String uuid = map.get("uuid").toString();

        /** 编辑数据集 */
        if(DATASET.equalsIgnoreCase(operate)) {
            // datasetType is required for dataset edits; name and srs are optional and passed as
            // given, possibly null.
            if(StrUtil.isBlank(datasetType)) {
                throw new KqException(KqRespCode.BAD_REQUEST, "数据集类型不能为空");
            }
            dbConnService.updateDataSet(datastoreTypeId, uuid, dataSetName, parentDatasetName, datasetType, name, srs);
            // Dataset edits return the shared SUCCESS constant, not a value from the service.
            return KqRespEntity.SUCCESS;
        }
        if(FIELD.equalsIgnoreCase(operate)) {
            // Editing fields is rejected as a bad request.
            throw new KqException(KqRespCode.BAD_REQUEST, "暂不支持编辑字段操作");
        }

        /** 编辑结果集 */
        if(FEATURE.equalsIgnoreCase(operate)) {
            // isBlank rejects a missing, empty or whitespace-only GeoJSON body before it reaches
            // the service.
            if(StrUtil.isBlank(geoJsonString)) {
                throw new KqException(KqRespCode.BAD_REQUEST, "geoJsonString字符串不能为空");
            }
            // The literal "update" selects the edit mode of featureOperate; the POST handler
            // passes "add" to the same method.
            return KqRespEntity.success(dbConnService.featureOperate("update", datastoreTypeId, uuid, dataSetName, parentDatasetName, geoJsonString));
        }
        throw new IllegalStateException("操作类型错误");
    }

    /*
     ***************************
     * post
     ***************************
     */

    /**
     * 新增字段、结果集,下载结果集
     *
     * @param response
     * @param dataCategoryPath
     * @param dataName
     * @param dataSetName
     * @param datastoreType
     * @param dataType
     * @param parentDatasetName
     * @param operate
     * @param geoJsonString
     * @param filter
     * @return
     */
    @PostMapping("/datas/{dataCategoryPath}/{dataName}/{datastoreType}/{dataType}/{dataSetName}")
    @ApiOperation(value = "新增字段、结果集,下载结果集",
            notes = "operate=dataset,新增数据集字段(暂不支持);"
                    + "operate=addFeature,新增数据集结果集;"
                    + "operate=downloadFeature,下载数据集结果集;")
    @ApiImplicitParams({
            // Swagger metadata only; geoJsonString serves addFeature and filter serves
            // downloadFeature.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "datastoreType", value = "数据源类型(自管self，托管host)", allowableValues = "self,host", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataType", value = "数据类型(共享文件share,空间数据spatial,瓦片缓存tilecache)", allowableValues = "share,spatial,tilecache", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataSetName", value = "数据集名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "parentDatasetName", value = "父数据集名称", dataType = "String"),
            @ApiImplicitParam(name = "operate", allowableValues = "field, addFeature, downloadFeature", value = "操作类型", dataType = "String"),
            @ApiImplicitParam(name = "geoJsonString", value = "GeoJson字符串(feature,add)", dataType = "String"),
            @ApiImplicitParam(name = "filter", value = "过滤条件(feature,download),示例：{\"where\": \"kid=1\"},类似sql查询条件语句", dataType = "String")
    })
    public KqRespEntity addFieldAndFeature(HttpServletResponse response,
                                        @PathVariable("dataCategoryPath") String dataCategoryPath,
                                        @PathVariable("dataName") String dataName,
                                        @PathVariable("dataSetName") String dataSetName,
                                        @PathVariable("datastoreType") @KqOptions(field = "datastoreType", options = {"self","host"} ) String datastoreType,
                                        @PathVariable("dataType") @KqOptions(field = "dataType", options = {"share","spatial","tilecache"} ) String dataType,
                                        @RequestParam(required = false) String parentDatasetName,
                                        @KqOptions(field = "operate", options = {FIELD,ADD_FEATURE,DOWNLOAD_FEATURE})@RequestParam String operate,
                                        @RequestParam(required = false) String geoJsonString,
                                        @RequestParam(required = false) String filter){
        // Even the download branch requires "edit" rights, not "browse".
        Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, datastoreType, dataType, "edit");

        int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
        String uuid = map.get("uuid").toString();

        // Adding fields is rejected as a bad request, after the permission check.
        if(FIELD.equalsIgnoreCase(operate)) {
            throw new KqException(KqRespCode.BAD_REQUEST, "暂不支持新增字段操作");
        }

        // Same blank check as the PUT handler, with "add" as the mode.
        if(ADD_FEATURE.equalsIgnoreCase(operate)) {
            if(StrUtil.isBlank(geoJsonString)) {
                throw new KqException(KqRespCode.BAD_REQUEST, "geoJsonString字符串不能为空");
            }
            return KqRespEntity.success(dbConnService.featureOperate("add", datastoreTypeId, uuid, dataSetName, parentDatasetName, geoJsonString));
        }

        // 下载结果集json
        if(DOWNLOAD_FEATURE.equalsIgnoreCase(operate)) {
            // Reads the full result set (0 to Integer.MAX_VALUE) with geometry forced on and only
            // the caller's filter limiting rows, so the file holds every matching feature.
            FeatureCollection feature = dbConnService.getFeature(uuid, datastoreTypeId, parentDatasetName, dataSetName, 0, Integer.MAX_VALUE, filter, true);
            // totalCount is removed after conversion so the downloaded JSON carries only the
            // feature collection content.
            JSONObject json = CommonUtil.toJSONObject(feature);
            json.remove("totalCount");

            // 文件流下载
            response.setContentType("text/plain");
            // The file name is the current time in milliseconds, for example
            // 1234567890123.geojson, so two downloads in the same millisecond get the same name.
            String fileName = System.currentTimeMillis() + ".geojson";
            // "attachment" tells browsers to save the body as a file under that name instead of
            // showing it.
            response.setHeader("Content-Disposition", "attachment; filename=" + fileName);

            StringBuilder write = new StringBuilder();
            // try-with-resources closes the buffered stream and the servlet stream when writing
            // ends, so nothing more can be written to this response afterwards.
            try (ServletOutputStream outStr = response.getOutputStream(); BufferedOutputStream buff = new BufferedOutputStream(outStr);) {
                write.append(json.toJSONString());
                // The JSON text is encoded as UTF-8 bytes before writing.
                buff.write(write.toString().getBytes(StandardCharsets.UTF_8));
                buff.flush();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
            // 内容已直接写入响应流
            return null;
        }
        // Fallback when operate matches none of field, addFeature or downloadFeature.
        throw new IllegalStateException("操作类型错误");
    }

    /**
     * 删除字段、结果集
     *
     * @param dataCategoryPath
     * @param dataName
     * @param dataSetName
     * @param datastoreType
     * @param dataType
     * @param parentDatasetName
     * @param operate
     * @param ids
     * @return
     */
    @DeleteMapping("/datas/{dataCategoryPath}/{dataName}/{datastoreType}/{dataType}/{dataSetName}")
    @ApiOperation(value = "删除字段、结果集",
        notes = "operate=field,删除字段(暂不支持);"
            + "operate=feature,删除结果集")
    @ApiImplicitParams({
            // Swagger metadata only; ids is a single string that may list several feature ids
            // separated by commas.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "datastoreType", value = "数据源类型(自管self，托管host)", allowableValues = "self,host", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataType", value = "数据类型(共享文件share,空间数据spatial,瓦片缓存tilecache)", allowableValues = "share,spatial,tilecache", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataSetName", value = "数据集名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "operate", allowableValues = "dataset, field, feature", value = "操作类型", dataType = "String"),
            @ApiImplicitParam(name = "ids", value = "结果集id字符串,批量操作多个逗号隔开(feature)", dataType = "String")
    })
    public KqRespEntity<Boolean> delFieldAndFeature(@PathVariable("dataCategoryPath") String dataCategoryPath,
                                        @PathVariable("dataName") String dataName,
                                        @PathVariable("dataSetName") String dataSetName,
                                        @PathVariable("datastoreType") @KqOptions(field = "datastoreType", options = {"self","host"})String datastoreType,
                                        @PathVariable("dataType") @KqOptions(field = "dataType", options = {"share","spatial","tilecache"})String dataType,
                                        @RequestParam(required = false) String parentDatasetName,
                                        @KqOptions(field = "operate", options = {FIELD, FEATURE}) @RequestParam String operate,
                                        @RequestParam(required = false) String ids){
        // Deleting features needs "edit" rights on the owning data item.
        Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, datastoreType, dataType, "edit");
        int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
        String uuid = map.get("uuid").toString();

        /** 删除字段 */
        if(FIELD.equalsIgnoreCase(operate)) {
            // Deleting fields is rejected as a bad request.
            throw new KqException(KqRespCode.BAD_REQUEST, "暂不支持删除字段操作");
        }

        /** 删除结果集 */
        if(FEATURE.equalsIgnoreCase(operate)) {
            // A blank id string is rejected here; splitting "1,2,3" into single ids is left to
            // delFeature.
            if(StrUtil.isBlank(ids)) {
                throw new KqException(KqRespCode.BAD_REQUEST, "结果集ids字符串不能为空");
            }
            // The boolean from delFeature is returned as the body, so a false result still arrives
            // as a success response.
            return KqRespEntity.success(dbConnService.delFeature(datastoreTypeId, uuid, dataSetName, parentDatasetName, ids));
        }
        throw new IllegalStateException("操作类型错误");
    }


    /*
     ***************************
     * get
     ***************************
     */

    /**
     * 查询字段信息
     *
     * @param dataCategoryPath
     * @param dataName
     * @param dataSetName
     * @param datastoreType
     * @param dataType
     * @param fieldName
     * @param parentDatasetName
     * @return
     */
    @GetMapping("/datas/{dataCategoryPath}/{dataName}/{datastoreType}/{dataType}/{dataSetName}/{fieldName}")
    @ApiOperation(value = "查询字段信息")
    @ApiImplicitParams({
            // Swagger metadata only; fieldName is a path segment naming one field of the dataset.
            @ApiImplicitParam(name = "dataCategoryPath", value = "数据目录路径", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataName", value = "数据名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "datastoreType", value = "数据源类型(自管self，托管host)", allowableValues = "self,host", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataType", value = "数据类型(共享文件share,空间数据spatial,瓦片缓存tilecache)", allowableValues = "share,spatial,tilecache", required = true, dataType = "String"),
            @ApiImplicitParam(name = "dataSetName", value = "数据集名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "fieldName", value = "字段名称", required = true, dataType = "String"),
            @ApiImplicitParam(name = "parentDatasetName", value = "父数据集名称", dataType = "String"),
    })
    public KqRespEntity<Map<String, JSONArray>> getFeature(@PathVariable("dataCategoryPath") String dataCategoryPath,
                                            @PathVariable("dataName") String dataName,
                                            @PathVariable("dataSetName") String dataSetName,
                                            @PathVariable("datastoreType") @KqOptions(field = "datastoreType", options = {"self","host"})String datastoreType,
                                            @PathVariable("dataType") @KqOptions(field = "dataType", options = {"share","spatial","tilecache"})String dataType,
                                            @PathVariable("fieldName") String fieldName,
                                            @RequestParam(required = false) String parentDatasetName){
        // Reading a field definition needs only "browse" rights.
        Map<String, Object> map = dataCatalogService.checkPermission(dataCategoryPath, dataName, datastoreType, dataType, "browse");
        int datastoreTypeId = Integer.parseInt(map.get("dataStoreTypeId").toString());
        String uuid = map.get("uuid").toString();

        // Same type-id-plus-uuid DTO as the list and metadata handlers.
        DBConnDTO kqDataBaseConnVO = new DBConnDTO();
        kqDataBaseConnVO.setDatastoreTypeId(datastoreTypeId);
        kqDataBaseConnVO.setUuid(uuid);
        // A one-element list narrows getFieldInfo to this field, whereas the field branch of the
        // dataset handler passes null for all fields.
        List<String> fieldNames = ListUtil.toList(fieldName);
        // The result is wrapped under "fields" like the full field listing, so clients can read
        // both responses the same way.
        return KqRespEntity.success(MapUtil.of("fields", FieldInfo.toMap(dbConnService.getFieldInfo(kqDataBaseConnVO, dataSetName, parentDatasetName, fieldNames))));
    }
}
