/*
 * Manages GIS data stores of two kinds: external databases registered by users (store type 1, kept
 * as connection rows) and one hosted custody database (store type 2) into which uploaded files are
 * imported, with each import kept as an upload row. Registration and import each save a resource
 * whose service name is the category id plus the name, with default permissions. Listing methods
 * check search permission and page the results in memory. Dataset, feature and index calls resolve
 * the stored connection through getDbConnVo, turn it into parameters with ConvertToParam and hand
 * them to IDataCatalogService. Uploads go through uploadFile and then startUpload, whose task id
 * queryStatus polls; updateUploadData saves the upload row.
 */
package cn.com.tallera.gismanager.servermanager.datas.servcie;

import cn.com.tallera.basic.gisservice.IDataCatalogService;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.dto.FeatureCollection;
import cn.com.tallera.common.model.kqgis.dto.FeatureIndex;
import cn.com.tallera.common.model.kqgis.dto.FieldInfo;
import cn.com.tallera.common.model.vo.KqDataSetVO;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.FileUtils;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.common.util.TranslateUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.entity.DataCategoryEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.service.DataCategoryService;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dao.DBConnMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.entity.DBConnEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.util.ConvertToParam;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.entity.DBTypeEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.service.DBTypeService;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.dto.DBUploadDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.entity.DBUploadEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.service.DBUploadService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapBuilder;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DataCatalogStoreServiceImpl {

    @Autowired
    DBTypeService dbTypeService;

    /**
     * Mapper for registered connection rows; findByParam is called with a DTO that has only the
     * wanted fields set, and serves as lookup, duplicate check and custody-existence check.
     */
    @Autowired
    DBConnMapper dbConnDao;

    @Autowired
    DBUploadService dbUploadService;

    /**
     * Remote catalog service that does the actual connection tests, workspace, dataset, feature,
     * index, upload and import work; connection details reach it as strings built by
     * ConvertToParam.
     */
    @Autowired
    IDataCatalogService dataCatalogService;

    @Autowired
    ServiceNodeService nodeBaseService;

    @Autowired
    DataCategoryService dataCategoryService;

    @Autowired
    ResourcePermissionService resourcePermissionService;

    @Autowired
    UserCenterServiceImpl userCenterService;

    /**
     * Resource records give each registered store or upload a service name and an id that the
     * permission rows hang on.
     */
    @Autowired
    ResourceService resourceService;

    /**
     * 检查数据库状态
     *
     * @param dbConn
     * @return
     */
    public boolean checkDbStatus(DBConnDTO dbConn) {
        // Loads the database type to fill in a missing connect type: the type's dataType is a
        // comma-separated list and its first entry is taken, so "A,B" gives "A". The DTO is
        // changed in place, so registerData later inserts the connect type chosen here.
        DBTypeEntity dbType = dbTypeService.getById(dbConn.getDbTypeId());
        if (StrUtil.isBlank(dbConn.getConnecttype())) {
            String[] split = dbType.getDataType().split(",");
            dbConn.setConnecttype(split[0]);
        }
        // The connection parameters are rebuilt from the DTO and sent as a JSON string; the result
        // is whatever the catalog service reports for the test.
        Map<String, Object> connInfo = ConvertToParam.commonDataParamMap(dbConn);
        return dataCatalogService.testConnect(JSONObject.toJSONString(connInfo));
    }

    /**
     * 注册数据
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean registerData(DBConnDTO dbConnDTO) {
        // Order matters: the name check and the live connection test run before anything is
        // written, so a taken name or an unreachable database leaves no records. Because service
        // names combine category id and name, the same name can be used again in another category.
        Integer dataCategoryId = dbConnDTO.getDataCategoryId();

        String serviceName = getFinalName(dataCategoryId, dbConnDTO.getName());
        Boolean isExist = resourceService.isExistByServiceName(serviceName);
        if (isExist) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("名称[%s]已存在！", dbConnDTO.getName()));
        }

        boolean connected = checkDbStatus(dbConnDTO);
        if (!connected) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "数据库连接异常！");
        }

        // Owner, creator and modifier come from the current request's user.
        setUser(dbConnDTO);

        ResourceEntity kqResource = new ResourceEntity();
        kqResource.setServiceName(serviceName);
        kqResource.setServiceType("SelfManagementDb");
        //先清除同名同类型的已有资源记录
        Map<String, Object> deleteMap = MapUtil.of("service_name", serviceName);
        // Removes any SelfManagementDb resource rows with this service name before the new one is
        // saved, so the new row is the only one of that name and type.
        deleteMap.put("service_type", "SelfManagementDb");
        resourceService.removeByMap(deleteMap);

        // saveEx returns the new resource id, with 0 meaning nothing was saved; that id links the
        // default permission and the connection row.
        Integer resourceId = resourceService.saveEx(kqResource);
        if (resourceId == 0) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "duplicate name or save failed!");
        }
        //保存默认权限
        resourcePermissionService.save(resourceId, "SelfManagementDb");

        //保存注册数据
        dbConnDTO.setResourceId(resourceId);
        // Type 1 marks a self-managed registration. The duplicate lookup runs with the fully
        // filled DTO; since the method rolls back on any exception, a duplicate also undoes the
        // resource and permission rows written within this transaction.
        dbConnDTO.setDatastoreTypeId(1);
        List<DBConnDTO> list = dbConnDao.findByParam(dbConnDTO);
        if (CollUtil.isNotEmpty(list)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "数据重复！");
        }
        // insertData assigns the uuid and the type-specific database path before the row is
        // written.
        insertData(dbConnDTO);
        return true;
    }

    /**
     * 注册托管数据
     *
     * @param dbConnDTO
     * @return
     */
    public boolean registerCustodyDbData(DBConnDTO dbConnDTO) {
        // Only one custody database may exist: any stored row of store type 2 blocks another
        // registration. The name comes from a translated message key, not from the caller, and no
        // resource or permission rows are created for it, unlike registerData.
        boolean custodyDbExistFlag = isCustodyDbExist();
        if (custodyDbExistFlag) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "请勿重复创建托管数据库！");
        }
        dbConnDTO.setDatastoreTypeId(2);
        dbConnDTO.setName(TranslateUtil.getMsg("custodyDatabase"));
        DBTypeEntity dbTypeEntity = dbTypeService.getById(dbConnDTO.getDbTypeId());
        if (StrUtil.isBlank(dbConnDTO.getConnecttype())) {
            String[] split = dbTypeEntity.getDataType().split(",");
            dbConnDTO.setConnecttype(split[0]);
        }
        if (!checkDbStatus(dbConnDTO)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "数据库连接异常！");
        }
        // If the workspace already exists it is reused and only the local row is written;
        // otherwise the tablespace and system account credentials are added to the parameters so
        // createWorkspace receives them before the row is inserted.
        Map<String, Object> connInfo = ConvertToParam.commonDataParamMap(dbConnDTO);
        //存在工作空间
        if (existWorkspace(dbConnDTO)) {
            insertData(dbConnDTO);
            return true;
        }
        connInfo.put("tablespace", dbConnDTO.getTablespace());
        connInfo.put("sys_user", dbConnDTO.getSysuser());
        connInfo.put("sys_password", dbConnDTO.getSyspassword());
        dataCatalogService.createWorkspace(JSONObject.toJSONString(connInfo));
        insertData(dbConnDTO);
        return true;
    }

    /**
     * 注销托管数据
     *
     * @return
     */
    public boolean deregisterCustodyDbData() {
        // Deletes every connection row of store type 2; SqlHelper.retBool gives true only when at
        // least one row was affected, so the call returns false when no custody database exists.
        return SqlHelper.retBool(dbConnDao.deleteByMap(MapUtil.of("datastore_type_id", 2)));
    }

    /**
     * 文件上传
     */
    public Map<String, String> uploadFile(MultipartFile file, String nodeAlias, String origSize, String chunkSize, String fileName, String chunks, String chunk) {
        // 判断是否存在托管数据库
        if (!isCustodyDbExist()) {
            // Uploads are stored in the custody database, so one must be registered first.
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "请先创建托管数据库！");
        }
        // The suffix must be exactly "zip" or "geojson" as FileUtils returns it; the comparison is
        // case-sensitive. The chunk fields are passed unchanged to the first online node for the
        // alias, and that node's response map is returned as it is.
        String suffix = FileUtils.getSuffix(fileName);
        //只允许上传zip或geojson文件
        if (!"zip".equals(suffix) && !"geojson".equals(suffix)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "当前只支持zip压缩包或者geojson文件上传！");
        }

        List<String> serverList = nodeBaseService.getUrlWithOnline(ListUtil.toList(nodeAlias));
        if (CollUtil.isEmpty(serverList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }
        return dataCatalogService.uploadData(file, origSize, chunkSize, fileName, chunks, chunk, new URI[]{CommonUtil.getGISServerUri(serverList.get(0))});
    }

    /**
     * 导入已上传文件
     */
    public Map<String, String> startUpload(String nodeAlias, Integer dataCategoryId, String name, String destDir) {
        // Checks that the final name is free but saves no resource; resource rows for uploads are
        // created by updateUploadData. The import reads the uploaded folder destDir and writes
        // into the custody database's connection; when none is registered, getCustodyDbData yields
        // an empty DTO for the target. Only the task id is returned, for polling with queryStatus.
        String serviceName = getFinalName(dataCategoryId, name);
        Boolean isExist = resourceService.isExistByServiceName(serviceName);
        if (isExist) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("名称[%s]已存在！", name));
        }
        List<String> serverList = nodeBaseService.getUrlWithOnline(ListUtil.toList(nodeAlias));
        // Like uploadFile, only the first online node for the alias is used.
        if (CollUtil.isEmpty(serverList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }

        Map<String, Object> connInfo = MapUtil.of("filepath", destDir);
        connInfo.put("connecttype", "Folder");
        Map<String, Object> source = MapUtil.of("connInfo", connInfo);

        Map<String, Object> target = MapUtil.of("connInfo", ConvertToParam.commonDataParamMap(getCustodyDbData()));

        JSONObject result = dataCatalogService.importData(false, true, false, JSON.toJSONString(source), JSON.toJSONString(target), new URI[]{CommonUtil.getGISServerUri(serverList.get(0))});
        return MapUtil.of("taskId", result.getString("taskId"));
    }

    /**
     * 更新上传数据
     */
    @Transactional(rollbackFor = Exception.class)
    public DBUploadEntity updateUploadData(DBConnDTO dbConnDTO) {

        // Works like registerData, but for an import: the name is checked, a CustodyManagementDb
        // resource is saved and its id is stored on the upload row. Unlike registerData there is
        // no connection test and no removal of older resources with the same name.
        ResourceEntity kqResource = new ResourceEntity();
        String serviceName = getFinalName(dbConnDTO.getDataCategoryId(), dbConnDTO.getName());
        Boolean isExist = resourceService.isExistByServiceName(serviceName);
        if (isExist) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("名称[%s]已存在！", dbConnDTO.getName()));
        }
        kqResource.setServiceName(serviceName);
        kqResource.setServiceType("CustodyManagementDb");
        Integer resourceId = resourceService.saveEx(kqResource);
        if (resourceId == 0) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "duplicate name or save failed!");
        }

        setUser(dbConnDTO);

        //保存入库
        dbConnDTO.setResourceId(resourceId);
        DBUploadEntity dbUploadEntity = new DBUploadEntity();
        // The DTO's getter is filepath and the entity's setter is filePath, names that
        // copyProperties does not pair, so the path is set by hand below. The store type is forced
        // to 2 whatever the DTO carries.
        BeanUtils.copyProperties(dbConnDTO, dbUploadEntity);
        dbUploadEntity.setDatastoreTypeId(2);
        dbUploadEntity.setFilePath(dbConnDTO.getFilepath());
        //保存默认权限
        resourcePermissionService.save(resourceId, "CustodyManagementDb");
        dbUploadService.save(dbUploadEntity);
        return dbUploadEntity;
    }

    /**
     * 查询上传导入状态
     */
    public JSONObject queryStatus(String nodeAlias, String taskId) {
        // Resolves the node as uploadFile does and returns only the mainProgress object of the
        // task status; fastjson gives null when that key is missing.
        List<String> serverList = nodeBaseService.getUrlWithOnline(ListUtil.toList(nodeAlias));
        if (CollUtil.isEmpty(serverList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }

        JSONObject result = dataCatalogService.getStatus(taskId, new URI[]{CommonUtil.getGISServerUri(serverList.get(0))});
        return result.getJSONObject("mainProgress");
    }

    /**
     * 获取表数据
     *
     * @param uuid            数据库UUID(自我管理库必传)
     * @param dataStoreTypeId 数据存储类型标识 1-自我管理数据库; 2-托管数据库
     * @return
     */
    public Page<KqDataset> getTableData(String uuid, int dataStoreTypeId, int pageNum, int pageSize) {
        // Lists the featureClass datasets of the chosen store, keeps those that are not parent
        // datasets, and pages them in memory. pageNum starts at 1: PageRequest rejects a pageNum
        // or pageSize below 1.
        DBConnDTO conn = this.getDbConnVo(uuid, dataStoreTypeId);
        List<KqDataset> tableNames = ListUtil.toList();

        List<KqDataset> dataSets = dataSetList(conn, null, null, new String[]{"featureClass"});
        for (KqDataset ds : dataSets) {
            if (!ds.isParentDataset()) {
                tableNames.add(ds);
            }
        }
        // 分页
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        // 超出末页时为空页
        int start = Math.min((int) pageable.getOffset(), tableNames.size());
        // Worked example: 23 tables, pageNum 3, pageSize 10 give offset 20, start 20 and end 23,
        // so three rows; pageNum 5 gives offset 40, clamped to start 23 and end 23, an empty page
        // that still reports 23 in total.
        int end = Math.min((start + pageable.getPageSize()), tableNames.size());
        return new PageImpl<>(tableNames.subList(start, end), pageable, tableNames.size());
    }

    /**
     * With a parent name the catalog applies the geometry filter itself and its result is returned
     * unchanged. Without one, datasets are fetched with no geometry filter and filtered here:
     * recursive keeps child datasets, non-recursive keeps only top-level ones (blank parent name).
     * isRecursive is unboxed, so it must not be null.
     */
    public List<KqDataset> getDataSetList(DBConnDTO conn, String parentDataSetName, String[] geometryType, String[] datasetType, Boolean isRecursive) {
        List<KqDataset> tables = ListUtil.list(false);
        if (StrUtil.isNotBlank(parentDataSetName)) {
            tables = dataSetList(conn, parentDataSetName, geometryType, datasetType);
        } else {
            List<KqDataset> dataSets = dataSetList(conn, parentDataSetName, null, datasetType);
            if (geometryType == null || geometryType.length == 0) {
                if (isRecursive) {
                    tables = dataSets;
                } else {
                    for (KqDataset ds : dataSets) {
                        if (StrUtil.isBlank(ds.getParentDatasetName())){
                            tables.add(ds);
                        }
                    }
                }
            } else {
                if (isRecursive) {
                    for (KqDataset ds : dataSets) {
                        if (Arrays.asList(geometryType).contains(ds.getGeometryType())){
                            tables.add(ds);
                        }
                    }
                } else {
                    // Non-recursive with geometry types: a top-level dataset with a matching
                    // geometry is kept at once, while a top-level dataset with no geometry is kept
                    // only if some child with a matching geometry names it as parent. Example:
                    // parent Roads with one LINE child and filter [LINE] yields Roads but not the
                    // child. Such parents come after the direct matches.
                    List<KqDataset> dataSetArr = ListUtil.toList();
                    List<String> classList = ListUtil.toList();
                    for (KqDataset ds : dataSets) {
                        String dataSetGeometryType = ds.getGeometryType();
                        if (StrUtil.isNotBlank(ds.getParentDatasetName())) {
                            if (Arrays.asList(geometryType).contains(dataSetGeometryType)) {
                                classList.add(ds.getParentDatasetName());
                            }
                            continue;
                        }else if (StrUtil.isBlank(dataSetGeometryType)) {
                            dataSetArr.add(ds);
                        } else if (Arrays.asList(geometryType).contains(dataSetGeometryType)) {
                            tables.add(ds);
                        }
                    }
                    for (KqDataset dataSet : dataSetArr) {
                        if (classList.contains(dataSet.getName())) {
                            tables.add(dataSet);
                        }
                    }
                }
            }
        }
        return tables;
    }


    public List<FieldInfo> getFieldInfo(DBConnDTO conn, String datasetName, String parentDatasetName, List<String> fieldNames) {
        // A positive store type means a stored connection, which is reloaded from the database;
        // otherwise the caller's DTO is used as given.
        if (conn.getDatastoreTypeId() != null && conn.getDatastoreTypeId() > 0) {
            conn = this.getDbConnVo(conn.getUuid(), conn.getDatastoreTypeId());
        }
        String connInfo = ConvertToParam.commonDataParams(conn);
        return dataCatalogService.getFieldInfo(connInfo, datasetName, parentDatasetName, fieldNames);
    }

    /**
     * Unlike getFieldInfo, the connection is always loaded from storage; the index range, filter
     * and geometry flag go to the catalog unchanged.
     */
    public FeatureCollection getFeature(String uuid, Integer datastoreTypeId, String parentDatasetName, String datasetName, int startIndex, int toIndex,
                                        String filter, Boolean hasGeometry) {
        DBConnDTO conn = this.getDbConnVo(uuid, datastoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        return dataCatalogService.getFeature(connInfo, datasetName, parentDatasetName, true, startIndex, toIndex, filter, hasGeometry, false);
    }

    /**
     * The single name is wrapped in a one-element array, so "roads" is sent as ["roads"].
     */
    public KqDataset datasetInfo(DBConnDTO conn, String datasetName, String parentDatasetName) {
        if (conn.getDatastoreTypeId() != null && conn.getDatastoreTypeId() > 0) {
            conn = this.getDbConnVo(conn.getUuid(), conn.getDatastoreTypeId());
        }
        String[] datasetNames = new String[]{datasetName};
        return dataCatalogService.getDataset(ConvertToParam.commonDataParams(conn), JSONObject.toJSONString(datasetNames), parentDatasetName);
    }

    /**
     * 获取所有数据集
     *
     * @param geometryType 几何类型过滤
     * @param datasetType 数据集类型过滤
     * @return
     */
    private List<KqDataset> dataSetList(DBConnDTO conn, String parentDataSetName, String[] geometryType, String[] datasetType) {
        // Reloads the stored connection when a positive store type is set, even when the caller
        // already loaded it, as getTableData does. Each filter is sent as a JSON array, e.g.
        // {"featureClass"} becomes ["featureClass"], and a null filter as an empty string.
        if (conn.getDatastoreTypeId() != null && conn.getDatastoreTypeId() > 0) {
            conn = this.getDbConnVo(conn.getUuid(), conn.getDatastoreTypeId());
        }
        String geometryTypes = geometryType != null ? JSON.toJSONString(geometryType) : "";
        String datasetTypes = datasetType != null ? JSON.toJSONString(datasetType) : "";
        String connInfo = ConvertToParam.commonDataParams(conn);
        return dataCatalogService.getDataset(connInfo, parentDataSetName, geometryTypes, datasetTypes,false);
    }

    /**
     * 获取数据库连接对象
     *
     * @param uuid
     * @param dataStoreTypeId
     * @return
     */
    public DBConnDTO getDbConnVo(String uuid, int dataStoreTypeId) {
        // Store type 1 looks up a registered connection by uuid alone; any other value ignores
        // uuid and returns the custody connection, which store type 2 identifies. The first match
        // is returned, and no match throws.
        DBConnDTO conn = new DBConnDTO();
        if (dataStoreTypeId == 1) {
            conn.setUuid(uuid);
        } else {
            conn.setDatastoreTypeId(2);
        }
        List<DBConnDTO> list = dbConnDao.findByParam(conn);
        if (CollUtil.isEmpty(list)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无数据！");
        }
        return list.get(0);
    }

    /**
     * Renames the resource only when both a name and a category are given. For store type 1 only
     * non-blank values are set on an entity that carries just the id, so MyBatis-Plus's default of
     * skipping null fields keeps the other columns; for uploads name and description are set even
     * when blank strings.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean update(int dataStoreTypeId, int id, Integer dataCategoryId, String name, String description, Integer resourceId) {
        // The resource is renamed only when a new name and its category are given.
        if (StrUtil.isNotBlank(name) && dataCategoryId != null) {
            String serviceName = getFinalName(dataCategoryId, name);

            // The resource id is passed with the name to the existence check; a taken name throws
            // before any row changes.
            Boolean isExist = resourceService.isExistByServiceName(serviceName, resourceId);
            if (isExist) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("名称[%s]已存在！", name));
            }

            ResourceEntity kqResource = resourceService.getById(resourceId);
            kqResource.setServiceName(serviceName);
            resourceService.updateById(kqResource);
        }

        if (1 == dataStoreTypeId) {
            DBConnEntity conn = new DBConnEntity().setId(id);
            if (StrUtil.isNotBlank(name)) {
                conn.setName(name);
            }
            if (dataCategoryId != null) {
                conn.setDataCategoryId(dataCategoryId);
            }
            if (StrUtil.isNotBlank(description)) {
                conn.setDescription(description);
            }
            dbConnDao.updateById(conn);
        } else {
            DBUploadEntity upload = new DBUploadEntity();
            upload.setId(id).setName(name).setDescription(description).setDataCategoryId(dataCategoryId);
            dbUploadService.updateById(upload);
        }
        return true;
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean deleteData(int dataStoreTypeId, int id, Integer resourceId) {
        // The resource, its permissions and then the store or upload row are deleted in one
        // transaction, so an exception in any step rolls back the others.
        resourceService.removeById(resourceId);
        resourcePermissionService.removeBy(resourceId);
        if (1 == dataStoreTypeId) {
            dbConnDao.deleteById(id);
        } else {
            dbUploadService.removeById(id);
        }
        return true;
    }

    /**
     * 获取所有数据库
     *
     * @param datastoreTypeId 存储类型:1-自我管理,2-托管数据库
     * @param search          搜索关键字
     * @return
     */

    public Page<DBConnDTO> getFolderDatas(Integer[] datastoreTypeId, int dataCategoryId, String[] dbTypes, int pageNum, int pageSize, String orderParam, String orderType, String search) {
        // Fetches all matching rows in one call (page 1 of size Integer.MAX_VALUE, so the inner
        // paging keeps every row), then filters and pages here so the total counts only rows the
        // user may see.
        Page<DBConnDTO> page = getFolderDatas(datastoreTypeId, dataCategoryId, 1, Integer.MAX_VALUE, orderParam, orderType, search);
        // Needs request thread data that holds the user token, which is used to turn owner ids
        // into names.
        KqThreadData kqThreadData = RequestDataThreadLocalUtil.get();
        String uaToken = kqThreadData.getUaToken();
        List<DBConnDTO> list = page.getContent();
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        if(CollUtil.isEmpty(list)){
            return new PageImpl<>(list, pageable, list.size());
        }
        List<DBConnDTO> collect = list.stream().filter(conn -> {
            Integer resourceId = conn.getResourceId();
            // A null or empty dbTypes means no connect-type filter; otherwise the row's
            // connecttype must match an entry exactly.
            if (null != dbTypes && dbTypes.length > 0) {
                String connectType = conn.getConnecttype();
                //当未匹配到，返回false
                if (!ArrayUtils.contains(dbTypes, connectType)) {
                    return false;
                }
            }
            // Only rows the user may search are kept. If such a row's owner is numeric, it becomes
            // the user center's name, or the fixed administrator label when no user is found, and
            // permission details are attached; rows with a non-numeric owner get neither.
            boolean flag = resourcePermissionService.check(resourceId, "search");
            if (flag) {
                String owner = conn.getOwner();
                if (NumberUtils.isCreatable(owner)) {
                    JSONObject personnelEntity = userCenterService.getByCid(owner, uaToken);
                    if (personnelEntity != null) {
                        conn.setOwner(personnelEntity.getString("cname"));
                    } else {
                        conn.setOwner("系统管理员");
                    }
                    conn.setPermissionDetails(resourcePermissionService.getDetailBy(resourceId));
                }
            }
            return flag;
        }).collect(Collectors.toList());
        // 超出末页时为空页
        int start = Math.min((int) pageable.getOffset(), collect.size());
        // Same clamping as getTableData, applied after filtering.
        int end = Math.min((start + pageable.getPageSize()), collect.size());
        return new PageImpl<>(collect.subList(start, end), pageable, collect.size());
    }

    /**
     * The category must exist, and the first match of the list query is used. Store type [1] reads
     * registered connections, [2] reads uploads, and anything else, including null or both types,
     * returns the uploads followed by the registered connections.
     */
    private Page<DBConnDTO> getFolderDatas(Integer[] dataStoreTypeId, Integer dataCategoryId, int pageNum, int pageSize, String orderParam, String orderType, String search) {
        DataCategoryEntity category = new DataCategoryEntity().setId(dataCategoryId);
        List<DataCategoryEntity> dataCategories = dataCategoryService.list(category);
        if (CollUtil.isEmpty(dataCategories)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无对应数据目录！");
        }
        DataCategoryEntity dataCategory = dataCategories.get(0);
        // The Sort only travels with the returned Pageable; sortList does the actual ordering.
        // orderType must not be null, and any value containing "desc" means descending.
        Sort sort = Sort.by(orderType.contains("desc") ? Sort.Direction.DESC : Sort.Direction.ASC, orderParam);
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize, sort);
        List<DBConnDTO> resultList;
        if (dataStoreTypeId != null && dataStoreTypeId.length == 1 && dataStoreTypeId[0] == 1) {
            DBConnDTO conn = new DBConnDTO().setSearch(search);
            conn.setDataCategoryId(dataCategory.getId());
            conn.setDatastoreTypeId(1);
            resultList = dbConnDao.findByParam(conn);
        } else if (dataStoreTypeId != null && dataStoreTypeId.length == 1 && dataStoreTypeId[0] == 2) {
            DBUploadDTO upload = new DBUploadDTO();
            upload.setDataCategoryId(dataCategoryId);
            List<DBUploadDTO> uploads = dbUploadService.findByParam(upload.setSearch(search));
            if (CollUtil.isEmpty(uploads)) {
                return new PageImpl<>(new ArrayList<>());
            }
            resultList = new ArrayList<>();
            // Each upload is copied onto its own fresh custody connection DTO, so it has the
            // custody database's connection fields with the upload's properties copied over them;
            // one shared instance would make every list entry the same object.
            uploads.forEach(u -> {
                DBConnDTO conn = this.getCustodyDbData();
                BeanUtil.copyProperties(u, conn);
                resultList.add(conn);
            });
        } else {
            DBConnDTO conn = new DBConnDTO().setSearch(search);
            conn.setDataCategoryId(dataCategory.getId());
            conn.setDatastoreTypeId(1);
            List<DBConnDTO> conns = dbConnDao.findByParam(conn);
            DBUploadDTO upload = new DBUploadDTO();
            upload.setDataCategoryId(dataCategoryId);
            List<DBUploadDTO> uploads = dbUploadService.findByParam(upload.setSearch(search));
            resultList = new ArrayList<>();
            uploads.forEach(u -> {
                DBConnDTO c = this.getCustodyDbData();
                BeanUtil.copyProperties(u, c);
                resultList.add(c);
            });
            resultList.addAll(conns);
        }
        // An empty result returns an empty page with no paging information.
        if (CollUtil.isEmpty(resultList)) {
            return new PageImpl<>(new ArrayList<>());
        }
        List<DBConnDTO> result = this.sortList(resultList, orderParam, orderType);
        // 超出末页时为空页
        int start = Math.min((int) pageable.getOffset(), result.size());
        // Same clamping as getTableData.
        int end = Math.min((start + pageable.getPageSize()), result.size());
        return new PageImpl<>(result.subList(start, end), pageable, result.size());
    }

    /**
     * 获取所有数据库
     *
     * @param search 搜索关键字
     * @return
     */
    public Page<DBConnDTO> getAllFolderDatas(int pageNum, int pageSize, String sort, String search) {
        // Lists registered connections with no category or store type set on the query, using the
        // raw sort string as the order clause. Rows without a resource id are kept with no
        // permission check; the others need search permission. The owner name here comes from
        // createBy, not from owner.
        DBConnDTO conn = new DBConnDTO().setOrderByClause(sort).setSearch(search);
        List<DBConnDTO> list = dbConnDao.findByParam(conn);
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        if (CollUtil.isEmpty(list)) {
            return new PageImpl<>(list, pageable, list.size());
        }
        for(DBConnDTO c: list){
            // Fills in the database type code per row; a type that is not found leaves it unset.
            DBTypeEntity dbType = dbTypeService.getById(c.getDbTypeId());
            if(dbType!=null) {
                c.setType(dbType.getType());
            }
        }
        KqThreadData kqThreadData = RequestDataThreadLocalUtil.get();
        String uaToken = kqThreadData.getUaToken();
        List<DBConnDTO> collect = list.stream().filter(dbConnDTO -> {
            Integer resourceId = dbConnDTO.getResourceId();
            if (resourceId == null) {
                return true;
            } else {
                boolean flag = resourcePermissionService.check(resourceId, "search");
                if (flag) {
                    dbConnDTO.setPermissionDetails(resourcePermissionService.getDetailBy(resourceId));
                    JSONObject personnelEntity = userCenterService.getByCid(dbConnDTO.getCreateBy(), uaToken);
                    if (personnelEntity != null) {
                        dbConnDTO.setOwner(personnelEntity.getString("cname"));
                    }
                }
                return flag;
            }
        }).collect(Collectors.toList());
        // 超出末页时为空页
        int start = Math.min((int) pageable.getOffset(), collect.size());
        // Same clamping as getTableData.
        int end = Math.min((start + pageable.getPageSize()), collect.size());
        return new PageImpl<>(collect.subList(start, end), pageable, collect.size());
    }

    /**
     * 获取数据存储详情
     *
     * @param uuid
     * @return
     */
    public DBConnDTO getData(Integer dataStoreTypeId, Integer dataCategoryId, String uuid) {
        // Checks that the category exists, then finds one store or upload by uuid. For store type
        // 1 the type code is attached and, outside the Chinese locale, also replaces dbTypeName;
        // uploads are merged onto the custody connection as in the listing.
        DataCategoryEntity category = new DataCategoryEntity().setId(dataCategoryId);
        List<DataCategoryEntity> dataCategories = dataCategoryService.list(category);
        if (CollUtil.isEmpty(dataCategories)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无对应数据目录！");
        }
        DBConnDTO dbConnDTO;
        if (1 == dataStoreTypeId) {
            DBConnDTO dbConn = new DBConnDTO();
            dbConn.setDataCategoryId(dataCategories.get(0).getId()).setUuid(uuid).setDatastoreTypeId(dataStoreTypeId);
            List<DBConnDTO> conns = dbConnDao.findByParam(dbConn);
            if (CollUtil.isEmpty(conns)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无对应注册数据！");
            }
            dbConnDTO = conns.get(0);
            dbConnDTO.setType(dbTypeService.getById(dbConnDTO.getDbTypeId()).getType());
            if(!CommonUtil.isChinese()){
                dbConnDTO.setDbTypeName(dbConnDTO.getType());
            }
        } else {
            DBUploadDTO upload = new DBUploadDTO();
            upload.setDataCategoryId(dataCategoryId);
            upload.setUuid(uuid);
            List<DBUploadDTO> list = dbUploadService.findByParam(upload);
            if (CollUtil.isEmpty(list)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无对应注册数据！");
            }
            dbConnDTO = this.getCustodyDbData();
            BeanUtil.copyProperties(list.get(0), dbConnDTO);
        }

        //获取负责人名称
        KqThreadData kqThreadData = RequestDataThreadLocalUtil.get();
        // The stored owner id becomes a display name; if the user center finds no one, the id
        // stays.
        String uaToken = kqThreadData.getUaToken();
        JSONObject personnelEntity = userCenterService.getByCid(dbConnDTO.getOwner(), uaToken);
        if (personnelEntity != null) {
            dbConnDTO.setOwner(personnelEntity.getString("cname"));
        }

        return dbConnDTO;
    }

    /**
     * 添加数据集
     *
     * @param dataStoreTypeId
     * @param uuid
     * @param dataSet
     * @return
     */
    public String addDataSet(Integer dataStoreTypeId, String uuid, KqDataSetVO dataSet) {
        // Resolves the stored connection and attaches its parameters to the dataset description;
        // the overload below uses the caller's connection with no lookup.
        DBConnDTO connVO = getDbConnVo(uuid, dataStoreTypeId);
        dataSet.setConnInfo(ConvertToParam.commonDataParams(connVO));
        return dataCatalogService.addDataset(dataSet);
    }

    public String addDataSet(DBConnDTO conn, KqDataSetVO dataSet) {
        dataSet.setConnInfo(ConvertToParam.commonDataParams(conn));
        return dataCatalogService.addDataset(dataSet);
    }

    /**
     * 更新数据集
     *
     * @param dataStoreTypeId
     * @param uuid
     * @param parentDatasetName
     * @param datasetName
     * @param datasetType
     * @param name
     * @param srs
     * @return
     */
    public boolean updateDataSet(Integer dataStoreTypeId, String uuid, String parentDatasetName, String datasetName, String datasetType, String name, String srs) {
        // The connection is resolved before the inputs are checked, so an unknown store fails
        // first. At least one of name and srs is required, and only the non-blank ones are sent,
        // e.g. a name alone gives {"name":...}.
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        Map<String, String> metainfo = MapUtil.newHashMap();
        if (StrUtil.isBlank(name) && StrUtil.isBlank(srs)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "name or srs is empty");
        }
        if (StrUtil.isNotBlank(name)) {
            metainfo.put("name", name);
        }
        if (StrUtil.isNotBlank(srs)) {
            metainfo.put("srs", srs);
        }
        dataCatalogService.updateDataset(datasetName, parentDatasetName, datasetType, JSON.toJSONString(metainfo), connInfo);
        return Boolean.TRUE;
    }

    /**
     * 删除数据集合
     *
     * @param dataStoreTypeId
     * @param uuid
     * @param parentDatasetName Sring
     * @param delParentDataset  boolean
     * @return
     */
    public boolean delDataSet(Integer dataStoreTypeId, String uuid, String parentDatasetName, String datasetName, Boolean delParentDataset) {
        // datasetName may list several names split by commas, e.g. "a,b" is sent as ["a","b"];
        // parts are not trimmed, so "a, b" sends " b".
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        String[] datasetNameArr = datasetName.split(",");
        dataCatalogService.deleteDataset(JSON.toJSONString(datasetNameArr), parentDatasetName, delParentDataset, connInfo);
        return Boolean.TRUE;
    }

    /**
     * operate is matched without regard to case against add and update; anything else throws, but
     * only after the connection lookup.
     */
    public Boolean featureOperate(String operate, Integer dataStoreTypeId, String uuid, String datasetName, String parentDatasetName, String geoJsonString) {
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        if ("add".equalsIgnoreCase(operate)) {
            return dataCatalogService.addFeature(datasetName, parentDatasetName, geoJsonString, connInfo);
        } else if ("update".equalsIgnoreCase(operate)) {
            return dataCatalogService.updateFeature(datasetName, parentDatasetName, geoJsonString, connInfo);
        }
        throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("[%s]类型错误", operate));
    }

    public Boolean delFeature(Integer dataStoreTypeId, String uuid, String datasetName, String parentDatasetName, String ids) {
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        // ids is a comma-separated list such as "1,2,3", sent as [1,2,3]; Integer.parseInt does
        // not trim, so an empty or spaced entry throws NumberFormatException before the catalog is
        // called.
        int[] idArr = Arrays.stream(ids.split(",")).mapToInt(Integer::parseInt).toArray();
        return dataCatalogService.deleteFeature(datasetName, parentDatasetName, JSON.toJSONString(idArr), connInfo);
    }

    public FeatureIndex getIndex(Integer dataStoreTypeId, String uuid, String parentDatasetName, String datasetName) {
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        return dataCatalogService.getIndex(connInfo, datasetName, parentDatasetName);
    }

    /**
     * The attribute index settings go as one JSON object, while the spatial index type and
     * auto-update flag are passed as separate arguments.
     */
    public Boolean addIndex(Integer dataStoreTypeId, String uuid, String parentDatasetName, String datasetName,
                            String name, Boolean isUnique, Boolean isAscending, String fieldNames, String spatialIndexType, Boolean autoUpdateSpatialIndex) {
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        MapBuilder<String, Object> builder = MapUtil.builder();
        Map<String, Object> indexInfo = builder.put("name", name)
                .put("isUnique", isUnique).put("isAscending", isAscending).put("fieldNames", fieldNames).build();
        return dataCatalogService.addIndex(connInfo, datasetName, parentDatasetName, JSONObject.toJSONString(indexInfo), spatialIndexType, autoUpdateSpatialIndex);
    }

    /**
     * Both flags are passed to the catalog unchanged.
     */
    public Boolean updateIndex(Integer dataStoreTypeId, String uuid, String parentDatasetName, String datasetName, Boolean rebuildSpatialIndex, Boolean autoUpdateSpatialIndex) {
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        return dataCatalogService.updateIndex(connInfo, datasetName, parentDatasetName, rebuildSpatialIndex, autoUpdateSpatialIndex);
    }

    /**
     * The attribute index names are sent as a JSON array, e.g. ["idx1"].
     */
    public Boolean deleteIndex(Integer dataStoreTypeId, String uuid, String parentDatasetName, String datasetName, Boolean dropSpatialIndex, List<String> attributeIndex) {
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        return dataCatalogService.deleteIndex(connInfo, datasetName, parentDatasetName, JSON.toJSONString(attributeIndex), dropSpatialIndex);
    }

    /**
     * 对数据库列表进行排序
     *
     * @param resultList
     * @param orderParam
     * @param orderType
     * @return
     */
    private List<DBConnDTO> sortList(List<DBConnDTO> resultList, String orderParam, String orderType) {
        // Only modifyTime is supported; any other field, or a blank field or direction, returns
        // the list in its incoming order. "asc" sorts oldest first and every other direction
        // newest first; the comparison reads modifyTime, so each row needs one.
        if (CollUtil.isEmpty(resultList) || StrUtil.isBlank(orderParam) || StrUtil.isBlank(orderType)) {
            return resultList;
        }
        if (!"modifyTime".equals(orderParam)) {
            return resultList;
        }
        Comparator<DBConnDTO> comparator = Comparator.comparing(DBConnEntity::getModifyTime);
        if ("asc".equals(orderType)) {
            comparator = comparator.thenComparing(DBConnEntity::getModifyTime);
        } else {
            comparator = comparator.reversed().thenComparing(DBConnEntity::getModifyTime);
        }
        return resultList.stream().sorted(comparator).collect(Collectors.toList());
    }

    /**
     * 入库
     *
     * @param dbConn
     */
    private void insertData(DBConnDTO dbConn) {
        // Fills derived fields before the insert: the type's name, a default connect type, and a
        // fresh 32-character uuid without hyphens, which replaces any uuid the caller set.
        Integer dbTypeId = dbConn.getDbTypeId();
        DBTypeEntity dbType = dbTypeService.getById(dbTypeId);
        dbConn.setDbTypeName(dbType.getName());
        if (StrUtil.isBlank(dbConn.getConnecttype())) {
            dbConn.setConnecttype(dbType.getDataType().split(",")[0]);
        }

        dbConn.setUuid(UUID.randomUUID().toString(true));
        // For db type ids 6 and 16 the database field takes the file path, for 15 the folder path;
        // other types keep the database value the caller sent.
        switch (dbTypeId) {
            case 6:
            case 16:
                dbConn.setDatabase(dbConn.getFilepath());
                break;
            case 15:
                dbConn.setDatabase(dbConn.getFolderpath());
                break;
            default:
                break;
        }
        dbConnDao.insert(dbConn);
    }

    /**
     * 设置创建对象
     *
     * @param dbConnDTO
     */
    private void setUser(DBConnDTO dbConnDTO) {
        // The user is looked up from the request token; owner, creator and modifier all get its
        // cid, and nothing changes when the lookup returns null.
        KqThreadData kqThreadData = RequestDataThreadLocalUtil.get();
        String uaToken = kqThreadData.getUaToken();
        JSONObject personnelEntity = userCenterService.getByToken(uaToken);
        if (personnelEntity != null) {
            dbConnDTO.setOwner(personnelEntity.getString("cid"));
            dbConnDTO.setModifyBy(personnelEntity.getString("cid"));
            dbConnDTO.setCreateBy(personnelEntity.getString("cid"));
        }
    }

    /**
     * 是否存在托管数据库
     *
     * @return
     */
    private boolean isCustodyDbExist() {
        // True when any connection row has store type 2.
        DBConnDTO dbConn = new DBConnDTO();
        dbConn.setDatastoreTypeId(2);
        return CollUtil.isNotEmpty(dbConnDao.findByParam(dbConn));
    }

    /**
     * 获取托管数据库
     *
     * @return
     */
    public DBConnDTO getCustodyDbData() {
        // Returns the first custody connection with its type code attached, or an empty DTO when
        // none exists, so callers get no exception. Outside the Chinese locale dbTypeName is
        // replaced by the type code.
        DBConnDTO dbConn = new DBConnDTO();
        dbConn.setDatastoreTypeId(2);
        List<DBConnDTO> conns = dbConnDao.findByParam(dbConn);
        if (CollUtil.isEmpty(conns)) {
            return new DBConnDTO();
        }
        DBConnDTO conn = conns.get(0);
        DBTypeEntity dbType = dbTypeService.getById(conn.getDbTypeId());
        conn.setType(dbType.getType());
        if(!CommonUtil.isChinese()){
            conn.setDbTypeName(dbType.getType());
        }
        return conn;
    }

    /**
     * @param dbConn 检查工作空间是否存在
     */
    private boolean existWorkspace(DBConnDTO dbConn) {
        // Asks the catalog whether the workspace described by the connection parameters already
        // exists; registerCustodyDbData uses the answer to skip creating it.
        Map<String, Object> connInfo = ConvertToParam.commonDataParamMap(dbConn);
        return dataCatalogService.existWorkspace(JSON.toJSONString(connInfo));
    }

    /**
     * Builds the service name as category id, hyphen, name: 3 and roads give "3-roads", and a null
     * category gives "null-roads".
     */
    private String getFinalName(Integer dataCategoryId, String name) {
        return dataCategoryId + "-" + name;
    }
}
