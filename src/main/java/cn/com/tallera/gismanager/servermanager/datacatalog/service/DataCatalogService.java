/*
 * Serves data-catalog operations over data categories, database connections and uploaded
 * ("hosted") data records. getCategory localises category names. custody starts an upload on a
 * node, saves the upload record as datastore type 2 and puts a zeroed progress entry into a cached
 * map, which custodyStatus reads back by the same "categoryId.uploadId" key. checkPermission
 * resolves a category path and data name, first against connection records and then against upload
 * records. It can also check the datastore and data type, then asks the permission service before
 * returning the record's identifiers.
 */
package cn.com.tallera.gismanager.servermanager.datacatalog.service;

import cn.com.tallera.common.cache.IKanqCacheFacade;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.dto.DataCategoryDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.entity.DataCategoryEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.service.DataCategoryService;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dao.DBConnMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.service.DBConnService;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.dao.DBUploadMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.dto.DBUploadDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.entity.DBUploadEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.service.DBUploadService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataCatalogService {
    /**
     * Maps datastore type ids to the names callers pass as datastoreType to checkPermission;
     * custody saves uploads with id 2.
     */
    private static final Map<Integer, String> datastoreTypeMap = new HashMap<>();
    /**
     * Maps a data type name to its database type ids; checkPermission splits the value on commas
     * and matches the record's db type id as a string.
     */
    private static final Map<String, String> dataTypeMap = new HashMap<>();
    @Autowired
    DBConnService dbConnService;
    @Autowired
    DBUploadService dbUploadService;
    @Autowired
    DataCategoryService dataCategoryService;

    static {
        datastoreTypeMap.put(1, "self");
        datastoreTypeMap.put(2, "host");

        // 数据类型名 -> 逗号分隔的数据库类型id
        dataTypeMap.put("share", "6,15,16,81");
        dataTypeMap.put("spatial", "4,5,10,12,13,14");
        dataTypeMap.put("tilecache", "91");
    }

    @Autowired
    ResourcePermissionService permissionService;
    @Autowired
    DBConnMapper dbConnDao;
    @Autowired
    DBUploadMapper dbUploadDao;
    @Autowired
    IKanqCacheFacade kanqCacheFacade;

    /**
     * Copies each category into a DTO, keeping list order; for categories flagged as default,
     * typeName is replaced by typeNameEn when CommonUtil.isChinese() is false, and every other
     * category keeps its stored name.
     */
    public List<DataCategoryDTO> getCategory(DataCategoryEntity category) {
        List<DataCategoryEntity> voList = dataCategoryService.list(category);
        List<DataCategoryDTO> result = new ArrayList<>(voList.size());
        for (DataCategoryEntity kqDataCategory : voList) {
            DataCategoryDTO resultVo = new DataCategoryDTO();
            BeanUtil.copyProperties(kqDataCategory, resultVo);
            if (Boolean.TRUE.equals(kqDataCategory.getDefaultType()) && !CommonUtil.isChinese()) {
                resultVo.setTypeName(resultVo.getTypeNameEn());
                result.add(resultVo);
            } else {
                result.add(resultVo);
            }
        }
        return result;
    }

    /**
     * 托管
     *
     * @param nodeAlias    节点别名
     * @param destDir      目标目录
     * @param fileType     文件类型
     * @param dbUpload     上传数据
     * @return 保存后的上传数据
     */
    public KqRespEntity<DBUploadEntity> custody(String nodeAlias, String destDir, String fileType, DBUploadEntity dbUpload) {
        if (StrUtil.isEmpty(nodeAlias)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "节点别名不能为空");
        }
        if (StrUtil.isEmpty(destDir)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "目标目录不能为空");
        }
        if (StrUtil.isEmpty(fileType)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "文件类型不能为空");
        }
        // Only the "taskId" entry of the returned map is used, and it goes into the progress entry
        // below.
        Map<String, String> map = dbConnService.startUpload(nodeAlias, destDir, fileType);
        if (StrUtil.isEmpty(dbUpload.getName())) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "数据名不能为空");
        }
        // Starting progress: status 0, all counters zero and an empty message, read back later
        // through custodyStatus.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("taskId", map.get("taskId"));
        jsonObject.put("nodeAlias", nodeAlias);
        jsonObject.put("status", 0);
        jsonObject.put("allCount", 0);
        jsonObject.put("finishedCount", 0);
        jsonObject.put("succeedCount", 0);
        jsonObject.put("message", "");
        // Saving comes before the key is built, because the key uses the id the record carries
        // after saving.
        dbUploadService.save(dbUpload.setDatastoreTypeId(2));

        // Key format shared with custodyStatus, e.g. category 3 and upload id 17 give "3.17".
        String key = dbUpload.getDataCategoryId() + "." + dbUpload.getId();
        Map<String, JSONObject> statusMap = kanqCacheFacade.get(GlobalConstants.CUSTODY_DB_STATUS, Map.class);
        // With no status map cached yet, a new empty map is stored under the same constant and
        // then filled.
        if (statusMap == null) {
            kanqCacheFacade.set(GlobalConstants.CUSTODY_DB_STATUS, statusMap = MapUtil.newHashMap());
        }
        statusMap.put(key, jsonObject);
        return KqRespEntity.success(dbUpload);
    }

    /**
     * Returns null when the cached map is missing or empty; otherwise returns the entry custody
     * stored under "dataCategoryId.custodyId", if any.
     */
    public JSONObject custodyStatus(final int dataCategoryId, final int custodyId) {
        Map<String, JSONObject> statusMap = kanqCacheFacade.get(GlobalConstants.CUSTODY_DB_STATUS, Map.class);
        return MapUtil.isEmpty(statusMap) ? null : statusMap.get(dataCategoryId + "." + custodyId);
    }

    /**
     * Passes null for datastoreType and dataType, so only existence and permission are checked.
     */
    public Map<String, Object> checkPermission(String dataCategoryPath, String dataName, String permissionType) {
        return checkPermission(dataCategoryPath, dataName, null, null, permissionType);
    }

    public Map<String, Object> checkPermission(String dataCategoryPath, String dataName, String datastoreType, String dataType, String permissionType) {
        // A result below 1 counts as an unknown category path.
        int dataCategoryId = dataCategoryService.getCategoryTree(dataCategoryPath);
        if (dataCategoryId < 1) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "数据目录不存在");
        }
        // These stay 0 or empty when nothing matches, so the resourceId test below decides which
        // lookup is used.
        Integer id = 0, resourceId = 0, dataStoreTypeId = 0, dataTypeId = 0;
        String uuid = "";
        DBConnDTO conn = new DBConnDTO();
        conn.setDataCategoryId(dataCategoryId).setName(dataName);
        // Only the first matching connection is used.
        List<DBConnDTO> resultList = dbConnDao.findByParam(conn);
        if (CollUtil.isNotEmpty(resultList)) {
            id = resultList.get(0).getId();
            resourceId = resultList.get(0).getResourceId();
            dataStoreTypeId = resultList.get(0).getDatastoreTypeId();
            dataTypeId = resultList.get(0).getDbTypeId();
            uuid = resultList.get(0).getUuid();
        }
        // A null or zero resource id sends the lookup to upload records. This branch needs at
        // least one connection with datastore type 2, and takes the db type id from the first such
        // connection rather than from the upload.
        if (Objects.isNull(resourceId) || resourceId == 0) { //不是自维护的数据
            /** 1. 查是否存在托管 */
            conn = new DBConnDTO();
            conn.setDatastoreTypeId(2);
            List<DBConnDTO> conns = dbConnDao.findByParam(conn);
            if (CollUtil.isEmpty(conns)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "托管数据库不存在");
            }
            DBUploadDTO upload = new DBUploadDTO();
            upload.setDataCategoryId(dataCategoryId).setName(dataName);
            List<DBUploadDTO> list = dbUploadDao.findByParam(upload);
            if (CollUtil.isNotEmpty(list)) {
                id = list.get(0).getId();
                resourceId = list.get(0).getResourceId();
                dataStoreTypeId = list.get(0).getDatastoreTypeId();
                dataTypeId = conns.get(0).getDbTypeId();
                uuid = list.get(0).getUuid();
            }

        }
        if (Objects.isNull(resourceId) || resourceId == 0) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "数据不存在");
        }

        // A given datastoreType must equal, ignoring case, the name mapped from the record's
        // datastore type id; e.g. id 2 passes only for "host", and an unmapped id always fails.
        if (!Objects.isNull(datastoreType) && !datastoreType.equalsIgnoreCase(datastoreTypeMap.get(dataStoreTypeId))) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("数据[%s]不是[%s]类型", dataName, datastoreType));
        }

        // Runs only when datastoreType is given. dataType must then be a key of dataTypeMap, so a
        // null one fails. The record's db type id must be in its list, e.g. id 5 passes for
        // "spatial".
        if (!Objects.isNull(datastoreType)) {
            if (Objects.isNull(dataTypeMap.get(dataType))) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("数据类型[%s]不正确", dataType));
            }
            if (!Arrays.asList(dataTypeMap.get(dataType).split(",")).contains(dataTypeId.toString())) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("数据[%s]不是[%s]数据类型", dataName, dataType));
            }
        }
        // Reached only after all existence and type checks have passed.
        boolean permitted = permissionService.check(resourceId, permissionType);
        if (!permitted) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "没有权限");
        }
        Map<String, Object> map = MapUtil.of("id", id);
        map.put("resourceId", resourceId);
        map.put("dataStoreTypeId", dataStoreTypeId);
        map.put("dataCategoryId", dataCategoryId);
        map.put("uuid", uuid);
        return map;
    }
}
