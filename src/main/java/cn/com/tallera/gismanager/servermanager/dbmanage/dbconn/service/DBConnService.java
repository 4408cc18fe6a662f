/*
 * Manages data connections of two store kinds: self-managed connection rows (datastoreTypeId 1)
 * and custody uploads (datastoreTypeId 2), which are upload records that reuse the one custody
 * connection row found by filtering the connection table on type 2. Most methods resolve a stored
 * connection through getDbConnVo or getCustodyDbData, turn it into connection info with
 * ConvertToParam, and forward the request to the remote data catalog service. Upload, import and
 * status calls resolve a node alias through Consul, intersect the result with the known GIS
 * servers in getValidServers, and send the request to the first match. addDataSource instead sends
 * one request to every started node of a service in parallel and gathers a result for each node.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.service;

import cn.com.tallera.basic.gisservice.IDataCatalogService;
import cn.com.tallera.basic.gisservice.IDataService;
import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.hystrix.KqRunnableWrapper;
import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.dto.FeatureCollection;
import cn.com.tallera.common.model.kqgis.dto.FieldInfo;
import cn.com.tallera.common.model.response.PageList;
import cn.com.tallera.common.model.vo.KqDataSetVO;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.FileUtils;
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
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.com.tallera.gismanager.servermanager.services.service.GISManagerService;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DBConnService extends ServiceImpl<DBConnMapper, DBConnEntity> {
    
    /**
     * Holds both self-managed rows and the custody database row; findByParam filters on whichever
     * DTO fields are set, so type 2 with nothing else set finds the custody row.
     */
    @Autowired
    DBConnMapper              dbConnDao;
    @Autowired
    DataCategoryService       dataCategoryService;
    @Autowired
    DBTypeService             dbTypeService;
    @Autowired
    DBUploadService           dbUploadService;
    @Autowired
    GISManagerService         gisManagerService;
    @Autowired
    IDataCatalogService       dataCatalogService;
    @Autowired
    IDataService              dataService;
    /**
     * Resolves node aliases to GIS service addresses, which getValidServers then checks against
     * the manager's server list.
     */
    @Autowired
    KqConsulClient            kqConsulClient;

    /**
     * 校验数据连接是否可用
     * @param dbConn
     * @return boolean
     * @throws
     */
    public boolean checkDbStatus(DBConnDTO dbConn) {
        // The DB type gives the fallback connect type when the caller left it blank.
        DBTypeEntity dbType = dbTypeService.getById(dbConn.getDbTypeId());
        if (StrUtil.isBlank(dbConn.getConnecttype())) {
            // dataType is a comma-separated list and its first entry is used, e.g. "A,B" gives
            // "A"; the DTO is changed in place, so registerSelfManagementDbData later inserts the
            // same value.
            String[] split = dbType.getDataType().split(",");
            dbConn.setConnecttype(split[0]);
        }
        Map<String, Object> connInfo = ConvertToParam.commonDataParamMap(dbConn);
        // The remote connection test's boolean is the result; no local connection is opened.
        return dataCatalogService.testConnect(JSONObject.toJSONString(connInfo));
    }

    /**
     * 注册自管理数据
     * @param dbConn
     * @return void
     * @throws
     */
    public void registerSelfManagementDbData(DBConnDTO dbConn) {
        Integer dataCategoryId = dbConn.getDataCategoryId();
        // The type is fixed to 1 before the duplicate query, so only self-managed rows matching
        // the DTO's other set fields count as duplicates.
        dbConn.setDatastoreTypeId(1);
        dbConn.setDataCategoryId(dataCategoryId);
        List<DBConnDTO> list = dbConnDao.findByParam(dbConn);
        if (CollUtil.isNotEmpty(list)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "数据重复！");
        }
        // The connection is tested only after the duplicate check passes, and the row is inserted
        // only if the test succeeds.
        if (!checkDbStatus(dbConn)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "数据库连接异常！");
        }
        insertData(1, dataCategoryId, dbConn);
    }

    /**
     * 上传托管数据
     * @param file
     * @param nodeAlias
     * @param origSize
     * @param chunkSize
     * @param fileName
     * @param chunks
     * @param chunk
     * @return java.util.Map<java.lang.String,java.lang.String>
     * @throws
     */
    public Map<String, String> uploadData(MultipartFile file, String nodeAlias, String origSize, String chunkSize,
                                          String fileName, String chunks, String chunk) {
        // Custody uploads are imported into the custody database, so one must already be
        // registered (any row with type 2).
        if (!isCustodyDbExist()) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "请先创建托管数据库！");
        }
        String suffix = FileUtils.getSuffix(fileName);
        // The suffix is compared exactly as FileUtils returns it; only "zip" and "geojson" pass.
        if (!"zip".equals(suffix) && !"geojson".equals(suffix)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "当前只支持zip压缩包或者geojson文件上传！");
        }
        List<String> serverList = gisManagerService.getGisServers();
        String[] nodeAliases = new String[] { nodeAlias };
        String[] addrs = kqConsulClient.getGisServiceAddrByAlias(nodeAliases);
        // If Consul returns no address for the alias, getValidServers hands back the whole server
        // list, so the first known server is used instead.
        List<String> validServerList = getValidServers(serverList, addrs);
        if (CollUtil.isEmpty(validServerList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }
        // Chunk parameters pass through unchanged as strings; only the first valid server receives
        // the chunk.
        return dataCatalogService.uploadData(file, origSize, chunkSize, fileName, chunks, chunk,
                new URI[] { CommonUtil.getGISServerUri(validServerList.get(0)) });
    }

    /**
     * 托管数据上传
     * @param nodeAlias
     * @param destDir
     * @param fileType
     * @return java.util.Map<java.lang.String,java.lang.String>
     * @throws
     */
    public Map<String, String> startUpload(String nodeAlias, String destDir, String fileType) {
        List<String> serverList = gisManagerService.getGisServers();
        String[] nodeAliases = new String[] { nodeAlias };
        String[] addrs = kqConsulClient.getGisServiceAddrByAlias(nodeAliases);
        List<String> validServerList = getValidServers(serverList, addrs);
        if (CollUtil.isEmpty(validServerList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }
        // The source is a folder connection pointing at destDir, where the uploaded files were
        // placed.
        Map<String, Object> connInfo = MapUtil.of("filepath", destDir);
        connInfo.put("connecttype", "Folder");
        Map<String, Object> source = MapUtil.of("connInfo", connInfo);
        // 目标库为托管数据库
        Map<String, Object> target = MapUtil.of("connInfo", ConvertToParam.commonDataParamMap(getCustodyDbData()));
        // The three leading booleans are passed by position to importData; the import runs
        // remotely and is tracked by task id.
        JSONObject result = dataCatalogService.importData(false, true, false, JSON.toJSONString(source),
                JSON.toJSONString(target), new URI[] { CommonUtil.getGISServerUri(validServerList.get(0)) });
        // Only the task id is returned; callers poll it through queryStatus.
        return MapUtil.of("taskId", result.getString("taskId"));
    }

    /**
     * 查询任务状态
     * @param nodeAlias
     * @param taskId
     * @return cn.com.tallera.common.model.KqGisServiceRespEntity<com.alibaba.fastjson.JSONObject>
     * @throws
     */
    public KqGisServiceRespEntity<JSONObject> queryStatus(String nodeAlias, String taskId) {
        List<String> serverList = gisManagerService.getGisServers();
        String[] nodeAliases = new String[] { nodeAlias };
        String[] addrs = kqConsulClient.getGisServiceAddrByAlias(nodeAliases);
        List<String> validServerList = getValidServers(serverList, addrs);
        if (CollUtil.isEmpty(validServerList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }
        // The node is resolved the same way as in startUpload, so the same alias reaches the same
        // first matching server as long as the server list has not changed.
        JSONObject result = dataCatalogService.getStatus(taskId,
                new URI[] { CommonUtil.getGISServerUri(validServerList.get(0)) });
        return KqGisServiceRespEntity.success(result);
    }

    /**
     * 托管数据库是否已创建
     * 
     * @return
     */
    private boolean isCustodyDbExist() {
        // Only the type is set, so any row with datastoreTypeId 2 counts as the custody database.
        DBConnDTO dbConn = new DBConnDTO();
        dbConn.setDatastoreTypeId(2);
        List<DBConnDTO> list = dbConnDao.findByParam(dbConn);
        return CollUtil.isNotEmpty(list);
    }

    /**
     * 新增数据
     * @param dataStoreTypeId
     * @param dataCategoryId
     * @param dbConn
     * @return void
     * @throws
     */
    private void insertData(int dataStoreTypeId, Integer dataCategoryId, DBConnDTO dbConn) {
        Integer dbTypeId = dbConn.getDbTypeId();
        // The DB type is looked up to copy its name onto the record and to supply the fallback
        // connect type.
        DBTypeEntity dbType = dbTypeService.getById(dbTypeId);
        dbConn.setDbTypeName(dbType.getName());
        if (StrUtil.isBlank(dbConn.getConnecttype())) {
            dbConn.setConnecttype(dbType.getDataType().split(",")[0]);
        }
        // A null category leaves whatever category the DTO already carries.
        if (dataCategoryId != null) {
            dbConn.setDataCategoryId(dataCategoryId);
        }
        // Each record gets a new UUID written without hyphens (32 hex characters); later lookups
        // use this value.
        dbConn.setUuid(UUID.randomUUID().toString(true));
        dbConn.setDatastoreTypeId(dataStoreTypeId);
        // For type id 15 the folder path is stored as the database value, and for 6 and 16 the
        // file path is; other types keep the database value as given.
        switch (dbTypeId) {
            case 15:
                dbConn.setDatabase(dbConn.getFolderpath());
                break;
            case 6:
            case 16:
                dbConn.setDatabase(dbConn.getFilepath());
                break;
        }
        dbConnDao.insert(dbConn);
    }
    
    /**
     * 修改自管理数据／托管源数据
     * @param dataStoreTypeId
     * @param id
     * @param dataCategoryId
     * @param name
     * @param description
     * @return void
     * @throws
     */
    public void update(int dataStoreTypeId, int id, Integer dataCategoryId, String name, String description) {
        // Type 1 updates only the fields given as non-blank (or a non-null category) on the
        // connection row; any other type updates the upload record with all three values as
        // passed.
        if (1 == dataStoreTypeId) {
            DBConnEntity conn = new DBConnEntity().setId(id);
            if(StrUtil.isNotBlank(name)){
                conn.setName(name);
            }
            if(dataCategoryId!=null){
                conn.setDataCategoryId(dataCategoryId);
            }
            if(StrUtil.isNotBlank(description)){
                conn.setDescription(description);
            }
            dbConnDao.updateById(conn);
        } else {
            DBUploadEntity upload = new DBUploadEntity();
            upload.setId(id).setName(name);
            upload.setDescription(description);
            upload.setDataCategoryId(dataCategoryId);
            dbUploadService.updateById(upload);
        }
    }

    /**
     * 删除数据
     * @param dataStoreTypeId
     * @param id
     * @return void
     * @throws
     */
    public void delete(int dataStoreTypeId, int id) {
        // Type 1 deletes the connection row; any other value deletes the upload record with that
        // id.
        if (1 == dataStoreTypeId) {
            dbConnDao.deleteById(id);
        } else {
            dbUploadService.removeById(id);
        }
    }

    /**
     * 查询数据源列表
     * @param dataStoreTypeId 库类型 1: 自管理数据库，2：托管数据库
     * @param dataCategoryId
     * @param pageNum
     * @param pageSize
     * @param orderParam
     * @param orderType
     * @param search
     * @return
     */
    public PageList<DBConnDTO> getFolderDatas(Integer[] dataStoreTypeId, Integer dataCategoryId, int pageNum,
                                                  int pageSize, String orderParam, String orderType, String search) {
        PageList<DBConnDTO> page = new PageList<DBConnDTO>(pageNum, pageSize);
        // The category must exist; the first match supplies the id used to filter self-managed
        // rows.
        DataCategoryEntity category = new DataCategoryEntity().setId(dataCategoryId);
        List<DataCategoryEntity> dataCategories = dataCategoryService.list(category);
        if (CollUtil.isEmpty(dataCategories)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无对应数据目录！");
        }
        DataCategoryEntity dataCategory = dataCategories.get(0);
        List<DBConnDTO> resultList;
        // Exactly [1] lists only self-managed rows and exactly [2] only custody uploads; null,
        // empty, both or other values merge the two, uploads first.
        if (dataStoreTypeId!=null && dataStoreTypeId.length==1 && dataStoreTypeId[0] == 1) {
            DBConnDTO conn = new DBConnDTO().setSearch(search);
            conn.setDataCategoryId(dataCategory.getId());
            conn.setDatastoreTypeId(1);
            resultList = dbConnDao.findByParam(conn);
        } else if (dataStoreTypeId!=null && dataStoreTypeId.length==1 && dataStoreTypeId[0] == 2) {
            DBUploadDTO upload = new DBUploadDTO();
            upload.setDataCategoryId(dataCategoryId);
            List<DBUploadDTO> uploads = dbUploadService.findByParam(upload.setSearch(search));
            if (CollUtil.isEmpty(uploads)) {
                return page.paging(new ArrayList<>());
            }
            resultList = new ArrayList<>();
            uploads.forEach(u -> {
                // A fresh custody connection is fetched for each upload so every row is a separate
                // object; the upload's same-named properties are then copied over it.
                DBConnDTO conn = getCustodyDbData();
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
            // Same overlay as the custody-only branch; self-managed rows are appended after the
            // uploads.
            uploads.forEach(u -> {
                DBConnDTO custodyConn = getCustodyDbData();
                BeanUtil.copyProperties(u, custodyConn);
                resultList.add(custodyConn);
            });
            resultList.addAll(conns);
        }
        if(CollUtil.isEmpty(resultList)) {
            return page.paging(new ArrayList<>());
        }
        // The full list is loaded and sorted in memory before PageList does the paging.
        List<DBConnDTO> result = sortList(resultList, orderParam, orderType);
        return page.paging(result);
    }
    
    /**
     * Only "modifyTime" is supported as a sort key; a blank key, blank type or any other key keeps
     * query order.
     */
    private List<DBConnDTO> sortList(List<DBConnDTO> resultList, String orderParam, String orderType) {
        if(CollUtil.isEmpty(resultList)){
            return resultList;
        }
        if(StrUtil.isBlank(orderParam) || StrUtil.isBlank(orderType)){
            return resultList;
        }
        if(!"modifyTime".equals(orderParam)){
            return resultList;
        }
        Comparator<DBConnDTO> comparator = Comparator.comparing(DBConnEntity::getModifyTime);
        // "asc" sorts ascending, and any other non-blank type sorts descending, e.g. times 3,1,2
        // become 1,2,3 for "asc" and 3,2,1 for "desc".
        if("asc".equals(orderType)){
            comparator = comparator.thenComparing(DBConnEntity::getModifyTime);
        }else{
            comparator = comparator.reversed().thenComparing(DBConnEntity::getModifyTime);
        }
        return resultList.stream().sorted(comparator).collect(Collectors.toList());
    }

    /**
     * 查询单条数据信息
     * @param dataStoreTypeId 库类型 1: 自管理数据库，2：托管数据库
     * @param dataCategoryId
     * @param uuid
     * @return cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO
     * @throws
     */
    public DBConnDTO getData(Integer dataStoreTypeId,Integer dataCategoryId, String uuid){
        DataCategoryEntity category = new DataCategoryEntity().setId(dataCategoryId);
        List<DataCategoryEntity> dataCategories = dataCategoryService.list(category);
        if (CollUtil.isEmpty(dataCategories)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无对应数据目录！");
        }
        DBConnDTO conn;
        // dataStoreTypeId is unboxed here and must not be null; type 1 looks up by category, uuid
        // and type.
        if (1 == dataStoreTypeId) {
            DBConnDTO dbConn = new DBConnDTO();
            dbConn.setDataCategoryId(dataCategories.get(0).getId());
            dbConn.setUuid(uuid).setDatastoreTypeId(dataStoreTypeId);
            List<DBConnDTO> conns = dbConnDao.findByParam(dbConn);
            if (CollUtil.isEmpty(conns)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无对应注册数据！");
            }
            conn = conns.get(0);
            // The type code comes from the DB type table; outside a Chinese locale it also
            // replaces the display name.
            conn.setType(dbTypeService.getById(conn.getDbTypeId()).getType());
            if(!CommonUtil.isChinese()){
                conn.setDbTypeName(conn.getType());
            }
        } else {
            DBUploadDTO upload = new DBUploadDTO();
            upload.setDataCategoryId(dataCategoryId);
            upload.setUuid(uuid);
            List<DBUploadDTO> list = dbUploadService.findByParam(upload);
            if (CollUtil.isEmpty(list)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无对应注册数据！");
            }
            // For custody data, the upload record found by category and uuid is overlaid on the
            // custody connection, as in getFolderDatas.
            conn = getCustodyDbData();
            BeanUtil.copyProperties(list.get(0), conn);
        }
        return conn;
    }

    /**
     * 创建托管文件元数据
     * @param uuid
     * @param destDir
     * @param fileName
     * @return cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.entity.DBUploadEntity
     * @throws
     */
    private DBUploadEntity save(String uuid, String destDir, String fileName, String newFilename, String guid,
                          String userId, String username, Integer resourceId) {
        // Builds and saves a custody upload record: type 2, owner set to the username, creator and
        // modifier set to the user id.
        DBUploadEntity upload = new DBUploadEntity();
        upload.setResourceId(resourceId).setUuid(uuid).setGuid(guid);
        upload.setFilePath(destDir).setOrgFilename(fileName).setNewFilename(newFilename);
        upload.setDatastoreTypeId(2).setOwner(username);
        upload.setCreateBy(userId).setModifyBy(userId);
        dbUploadService.save(upload);
        return upload;
    }

    /**
     * 获取数据列表字段信息
     * @param conn
     * @param datasetName
     * @param parentDatasetName
     * @param fieldNames
     * @return java.util.List<cn.com.tallera.common.model.kqgis.dto.FieldInfo>
     * @throws
     */
    public List<FieldInfo> getFieldInfo(DBConnDTO conn, String datasetName, String parentDatasetName, List<String> fieldNames) {
        // A positive store type makes the stored connection replace the caller's DTO; otherwise
        // the DTO's own fields are used directly as connection info.
        if (conn.getDatastoreTypeId() != null && conn.getDatastoreTypeId() > 0){
            conn = getDbConnVo(conn.getUuid(), conn.getDatastoreTypeId());
        }
        String connInfo = ConvertToParam.commonDataParams(conn);
        return dataCatalogService.getFieldInfo(connInfo, datasetName, parentDatasetName, fieldNames);
    }

    /**
     * 获取数据的geojson
     * @return cn.com.tallera.common.model.kqgis.dto.FeatureCollection
     * @throws
     */
    public FeatureCollection getFeature(String uuid, Integer datastoreTypeId, String parentDatasetName,
                                        String datasetName, int startIndex, int toIndex, String filter, Boolean hasGeometry) {
        DBConnDTO conn = getDbConnVo(uuid, datastoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        // The true and false flags are passed to getFeature by position; the index range and
        // filter pass through unchanged.
        return dataCatalogService.getFeature(connInfo, datasetName, parentDatasetName, true, startIndex, toIndex
                , filter, hasGeometry, false);
    }    
    
    /**
     * 获取顶层数据库连接信息
     * 
     * @param uuid
     * @param dataStoreTypeId 库类型 1: 自管理数据库，2：托管数据库
     * @return
     */
    public DBConnDTO getDbConnVo(String uuid, int dataStoreTypeId) {
        List<DBConnDTO> list = null;
        DBConnDTO conn = new DBConnDTO();
        // Type 1 looks up by uuid only; any other type ignores the uuid and returns the custody
        // row, since all uploads share that connection.
        if (dataStoreTypeId == 1) {
            conn.setUuid(uuid);
        } else {
            conn.setDatastoreTypeId(2);
        }
        list = dbConnDao.findByParam(conn);
        if (CollUtil.isEmpty(list)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无数据！");
        }
        // The first match is used when several rows fit the filter.
        return list.get(0);
    }

    /**
     * 根据条件获取数据集信息
     * @param conn
     * @param parentDataSetName
     * @return
     */
    public List<KqDataset> getDataSetList(DBConnDTO conn, String parentDataSetName,
                                          String[] geometryType, String[] datasetType, Boolean isRecurse) {
        List<KqDataset> tables = ListUtil.list(false);
        // With a parent given, the geometry filter is applied remotely and the result is returned
        // as is.
        if (!StrUtil.isBlank(parentDataSetName)) {
            tables = dataSetList(conn, parentDataSetName, geometryType, datasetType, isRecurse);
        } else {
            // Without a parent, everything is fetched without a geometry filter, so groups (blank
            // geometry) and their children can be matched locally.
            List<KqDataset> dataSets = dataSetList(conn, parentDataSetName, null, datasetType, isRecurse);
            if (geometryType == null || geometryType.length == 0) {
                for (KqDataset ds : dataSets) {
                    // With no geometry filter, only top-level entries (blank parent name) are
                    // kept.
                    if (StrUtil.isBlank(ds.getParentDatasetName())) {
                        tables.add(ds);
                    }
                }
            } else {
                List<KqDataset> groups = ListUtil.toList();
                List<String> matchedParentNames = ListUtil.toList();
                for (KqDataset ds : dataSets) {
                    String dataSetGeometryType = ds.getGeometryType();
                    // A child is never returned itself; if its geometry matches, its parent's name
                    // is recorded so the parent group can be kept.
                    if (!StrUtil.isBlank(ds.getParentDatasetName())) {
                        if (Arrays.asList(geometryType).contains(dataSetGeometryType)) {
                            matchedParentNames.add(ds.getParentDatasetName());
                        }
                        continue;
                    }
                    if (StrUtil.isBlank(dataSetGeometryType)) {
                        groups.add(ds);
                        continue;
                    }
                    // A top-level entry with a geometry is kept only if that geometry is in the
                    // filter.
                    if (Arrays.asList(geometryType).contains(dataSetGeometryType)) {
                        tables.add(ds);
                    }
                }
                // Groups are appended after the tables and kept only if a child matched, e.g.
                // filter [Point] with table roads(Line) and group g1 with child p(Point) gives
                // [g1].
                for (KqDataset group : groups) {
                    if (matchedParentNames.contains(group.getName())) {
                        tables.add(group);
                    }
                }
            }
        }
        return tables;
    }

    private List<KqDataset> dataSetList(DBConnDTO conn, String parentDataSetName,
                                        String[] geometryType, String[] datasetType, Boolean isRecurse) {
        if (conn.getDatastoreTypeId() != null && conn.getDatastoreTypeId() > 0) {
            conn = getDbConnVo(conn.getUuid(), conn.getDatastoreTypeId());
        }
        // Null filters are sent as empty strings; otherwise as a JSON array, e.g. ["Point"].
        String geometryTypes = geometryType != null ? JSON.toJSONString(geometryType) : "";
        String datasetTypes = datasetType != null ? JSON.toJSONString(datasetType) : "";
        String connInfo = ConvertToParam.commonDataParams(conn);
        return dataCatalogService.getDataset(connInfo, parentDataSetName, geometryTypes, datasetTypes, false);
    }

    /**
     * 根据条件获取指定数据集信息
     * @param conn
     * @param datasetName
     * @param parentDatasetName
     * @return
     */
    public KqDataset datasetInfo(DBConnDTO conn, String datasetName, String parentDatasetName) {
        if (conn.getDatastoreTypeId() != null && conn.getDatastoreTypeId() > 0) {
            conn = getDbConnVo(conn.getUuid(), conn.getDatastoreTypeId());
        }
        // The single name is sent as a one-element JSON array, e.g. ["roads"].
        String[] datasetNames = new String[] { datasetName };
        return dataCatalogService.getDataset(ConvertToParam.commonDataParams(conn), JSONObject.toJSONString(datasetNames), parentDatasetName);
    }

    /**
     * 获取托管数据库
     * @return cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO
     * @throws
     */
    public DBConnDTO getCustodyDbData() {
        DBConnDTO dbConn = new DBConnDTO();
        dbConn.setDatastoreTypeId(2);
        List<DBConnDTO> conns = dbConnDao.findByParam(dbConn);
        // A missing custody database gives an empty DTO rather than an exception, so callers
        // receive null fields.
        if (CollUtil.isEmpty(conns)) {
            return new DBConnDTO();
        }
        DBConnDTO conn = conns.get(0);
        // The type code is set from the DB type; outside a Chinese locale it also replaces the
        // display name.
        DBTypeEntity dbType = dbTypeService.getById(conn.getDbTypeId());
        conn.setType(dbType.getType());
        if(!CommonUtil.isChinese()){
            conn.setDbTypeName(dbType.getType());
        }
        return conn;
    }

    /**
     * 添加数据源
     * @param serviceName 服务名称
     * @param conn 数据源连接信息
     * @param dataSetNameList 需要添加的数据集
     * @return 接口返回对象
     */
    @SneakyThrows
    public ClusterResponse<String> addDataSource(String serviceName, DBConnDTO conn, String[] dataSetNameList) {
        List<String> serverList = gisManagerService.getStartedServiceNodes(serviceName);
        if (CollUtil.isEmpty(serverList)) {
            // Returns null, not an empty response, when the service has no started nodes, so
            // callers must handle null.
            return null;
        }
        
        if (conn.getDatastoreTypeId() != null && conn.getDatastoreTypeId() > 0){
            conn = getDbConnVo(conn.getUuid(), conn.getDatastoreTypeId());
        }
        
        Map<String, Object> dataSourceMap = ConvertToParam.commonDataParamMap(conn);
        // Dataset names are added only when given, each as one map, e.g. ["a","b"] becomes
        // [{"datasetname":"a"},{"datasetname":"b"}].
        if (dataSetNameList != null && dataSetNameList.length > 0) {
            List<Map<String, Object>> publishDataSetList = ListUtil.toList();
            for (String dataSetName : dataSetNameList) {
                publishDataSetList.add(MapUtil.of("datasetname", dataSetName));
            }
            dataSourceMap.put("publishdatasetlist", publishDataSetList);
        }

        // The remote call takes a list of data sources, so the single source is wrapped in a
        // one-element list.
        List<Map<String, Object>> dataSourceList = ListUtil.toList();
        dataSourceList.add(dataSourceMap);

        // Worker threads write results at the same time, so a concurrent map is used; results are
        // keyed by server, so a repeated server keeps only one entry.
        ConcurrentHashMap<String, KqGisServiceRespEntity<String>> actionStatus = new ConcurrentHashMap<>();
        // One count per server; each task counts down after its try/catch, so a failed call still
        // releases the wait.
        CountDownLatch latch = new CountDownLatch(serverList.size());
        for (String server : serverList) {
            ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                try {
                    boolean added = dataService.addDatasource(serviceName, JSON.toJSONString(dataSourceList),
                            new URI[] { CommonUtil.getGISServerUri(server) });
                    // The remote boolean is stored as the string "true" or "false".
                    actionStatus.put(server, KqGisServiceRespEntity.success(String.valueOf(added)));
                } catch (Exception e) {
                    // A failure is recorded as an error entry with the exception message instead
                    // of stopping the other nodes.
                    actionStatus.put(server, KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage()));
                }
                latch.countDown();
            }));
        }
        // Blocks without a timeout until every node has answered; @SneakyThrows rethrows an
        // interruption without declaring it.
        latch.await();
        return new ClusterResponse<>(serverList, actionStatus);
    }

    /**
     * 添加数据集
     * @param dataStoreTypeId
     * @param uuid
     * @param dataSet 参数
     * @return
     */
    public String addDataSet(Integer dataStoreTypeId, String uuid, KqDataSetVO dataSet) {
        // dataStoreTypeId is unboxed to int and must not be null.
        DBConnDTO connVO = getDbConnVo(uuid, dataStoreTypeId);
        // The resolved connection info replaces any connInfo already set on the dataset.
        dataSet.setConnInfo(ConvertToParam.commonDataParams(connVO));
        return dataCatalogService.addDataset(dataSet);
    }

    /**
     * 更新数据集名称
     * @param dataStoreTypeId
     * @param uuid
     * @param datasetName
     */
    public void updateDataSet(Integer dataStoreTypeId, String uuid, String datasetName, String parentDatasetName,
                                   String datasetType, String name, String srs) {
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        Map<String, String> metainfo = MapUtil.newHashMap();
        // At least one of name or srs is required, and only the non-blank ones are sent, e.g. name
        // "x" alone gives {"name":"x"}; the connection lookup runs first, so a missing connection
        // fails before this check.
        if(StrUtil.isBlank(name) && StrUtil.isBlank(srs)){
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "name or srs is empty");
        }
        if(StrUtil.isNotBlank(name)){
            metainfo.put("name", name);
        }
        if(StrUtil.isNotBlank(srs)){
            metainfo.put("srs", srs);
        }
        dataCatalogService.updateDataset(datasetName, parentDatasetName, datasetType, JSON.toJSONString(metainfo), connInfo);
    }

    /**
     * 删除数据集
     * @param dataStoreTypeId
     * @param uuid
     * @param datasetName
     * @return
     */
    public Boolean delDataSet(Integer dataStoreTypeId, String uuid, String parentDatasetName, String datasetName, Boolean delParentDataset) {
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        // Names are comma-separated and sent as a JSON array, e.g. "a,b" gives ["a","b"]; true is
        // returned once the remote call returns without throwing.
        String[] datasetNameArr = datasetName.split(",");
        dataCatalogService.deleteDataset(JSON.toJSONString(datasetNameArr), parentDatasetName, delParentDataset, connInfo);
        return true;
    }

    /**
     * 新增修改要素操作
     * @param operate
     * @param dataStoreTypeId
     * @param uuid
     * @param datasetName
     * @param parentDatasetName
     * @param geoJsonString
     * @return java.lang.Boolean
     * @throws
     */
    public Boolean featureOperate(String operate, Integer dataStoreTypeId, String uuid, String datasetName, String parentDatasetName,
                                  String geoJsonString) {
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        // The operation name is matched without regard to case; anything other than add or update
        // throws after the connection lookup.
        if ("add".equalsIgnoreCase(operate)) {
            return dataCatalogService.addFeature(datasetName, parentDatasetName, geoJsonString, connInfo);
        } else if ("update".equalsIgnoreCase(operate)) {
            return dataCatalogService.updateFeature(datasetName, parentDatasetName, geoJsonString, connInfo);
        }
        throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("[%s]类型错误", operate));
    }

    /**
     * 删除要素
     * @param dataStoreTypeId
     * @param uuid
     * @param datasetName
     * @param parentDatasetName
     * @param ids
     * @return java.lang.Boolean
     * @throws
     */
    public Boolean delFeature(Integer dataStoreTypeId, String uuid, String datasetName, String parentDatasetName, String ids) {
        DBConnDTO conn = getDbConnVo(uuid, dataStoreTypeId);
        String connInfo = ConvertToParam.commonDataParams(conn);
        // Ids must be plain comma-separated integers, e.g. "3,7" gives [3,7]; a space or a
        // non-number makes parseInt throw.
        int[] idArr = Arrays.stream(ids.split(",")).mapToInt(Integer::parseInt).toArray();
        return dataCatalogService.deleteFeature(datasetName, parentDatasetName, JSON.toJSONString(idArr), connInfo);
    }

    /**
     * 服务列表与可用服务列表过滤
     * @param serverList 服务列表
     * @param servers 可用服务列表
     * @return java.util.List<java.lang.String>
     * @throws
     */
    private List<String> getValidServers(List<String> serverList, String[] servers) {
        List<String> list = ListUtil.toList();
        // An empty or null server list is returned as is, and no addresses means the whole server
        // list counts as valid.
        if (CollUtil.isEmpty(serverList)) {
            return serverList;
        }
        if (servers == null || servers.length == 0) {
            return serverList;
        }
        // Keeps addresses in Consul order, but only those that exactly match a known server, e.g.
        // servers [a,b] and addresses [b,c] give [b].
        for (String server : servers) {
            if (serverList.contains(server)) {
                list.add(server);
            }
        }
        return list;
    }

}
