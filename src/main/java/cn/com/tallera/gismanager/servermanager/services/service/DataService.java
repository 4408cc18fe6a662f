/*
 * Sends data-source and dataset operations to the started nodes of a named GIS service and gathers
 * each node's result into a ClusterResponse. Each public method first fetches the started nodes
 * and builds its request. Unless it returns early, it hands a per-node lambda to doAction, which
 * runs one async task per node, waits on a latch until all finish, and collects responses keyed by
 * node address. Deleting a dataset across several nodes first looks up the data source's type to
 * decide whether one node or all nodes are targeted.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.basic.gisservice.IDataService;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.hystrix.KqRunnableWrapper;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSetVO;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSourceVO;
import cn.com.tallera.common.model.vo.KqDataServiceModifyDataSourceVO;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.service.DBConnService;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.util.ConvertToParam;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.dao.DBTypeMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.entity.DBTypeEntity;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataService {

    private static final Logger log = LoggerFactory.getLogger(DataService.class);

    @Autowired
    DBTypeMapper dbTypeMapper;

    @Autowired
    GISManagerService gisManagerService;

    @Autowired
    IDataService dataService;

    @Autowired
    DBConnService dbConnService;

    @SneakyThrows
    public ClusterResponse<String> addDataSource(String serviceName, DBConnDTO dbConnDTO, String[] dataSetNameList) {
        List<String> serverList = gisManagerService.getStartedServiceNodes(serviceName);

        // A positive datastore type id replaces the caller's DTO with the one dbConnService
        // returns for its uuid and type id, so the sent fields come from that lookup. A null, zero
        // or negative id keeps the caller's DTO.
        if(dbConnDTO.getDatastoreTypeId()!=null && dbConnDTO.getDatastoreTypeId() > 0) {
            dbConnDTO = dbConnService.getDbConnVo(dbConnDTO.getUuid(),dbConnDTO.getDatastoreTypeId());
        }

        Map<String, Object> dataSourceMap = ConvertToParam.commonDataParamMap(dbConnDTO);
        // Each name becomes a one-entry map, so {"a","b"} gives [{datasetname:a},{datasetname:b}]
        // under "publishdatasetlist". A null or empty array leaves that key out.
        if(dataSetNameList != null && dataSetNameList.length > 0) {
            List<Map<String, Object>> publishDataSetList = ListUtil.toList();
            for (String dataSetName : dataSetNameList) {
                Map<String, Object> publishDataSet = MapUtil.newHashMap();
                publishDataSet.put("datasetname", dataSetName);
                publishDataSetList.add(publishDataSet);
            }
            dataSourceMap.put("publishdatasetlist", publishDataSetList);
        }
        // The single data-source map is wrapped in a list and serialized inside the lambda, so
        // every node receives the same JSON payload.
        List<Map<String, Object>> dataSourceList = ListUtil.toList();
        dataSourceList.add(dataSourceMap);
        // The address s already carries the service context path appended by doAction, and the
        // one-element URI array aims each call at exactly that node.
        return doAction(serverList, s -> CommonUtil.call(() -> {
            return dataService.addDatasource(serviceName, JSONUtil.toJsonStr(dataSourceList), new URI[]{URLUtil.toURI(s)});
        }));

    }

    @SneakyThrows
    public ClusterResponse<String> modifyDataSourceInfo(String serviceName, KqDataServiceModifyDataSourceVO modifyDataSourceVO) {
        List<String> serverList = gisManagerService.getStartedServiceNodes(serviceName);
        return doAction(serverList, s -> CommonUtil.call(() -> {
            return dataService.updateDatasource(serviceName, modifyDataSourceVO, new URI[]{URLUtil.toURI(s)});
        }));
    }

    @SneakyThrows
    public ClusterResponse<String> deleteDataSource(String serviceName, KqDataServiceDelDataSourceVO kqDataServiceVO) {
        List<String> serverList = gisManagerService.getStartedServiceNodes(serviceName);
        return doAction(serverList, s -> CommonUtil.call(() -> {
            return dataService.deleteDatasource(serviceName, kqDataServiceVO, new URI[]{URLUtil.toURI(s)});
        }));
    }

    /**
     * A null or empty node list returns an empty ClusterResponse without starting any task.
     * Otherwise the latch is sized to the list, so it releases only after every node's task has
     * counted down.
     */
    private ClusterResponse<String> doAction(List<String> serverList, Function<String, KqGisServiceRespEntity> action) throws InterruptedException {

        if (CollUtil.isEmpty(serverList)) {
            return new ClusterResponse();
        }

        // Tasks write into this map from separate threads, which is why it is concurrent.
        ConcurrentHashMap<String, KqGisServiceRespEntity<String>> actionStatus = new ConcurrentHashMap<>();
        CountDownLatch latch = new CountDownLatch(serverList.size());
        for (String server : serverList) {
            ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                // The result is stored under the bare node address, not the address with the
                // context path that the action received.
                actionStatus.put(server, action.apply(server + GlobalConstants.GIS_SERVER_CONTEXT_PATH));
                latch.countDown();
            }));
        }
        // Blocks the caller, with no timeout, until every node task has counted down.
        latch.await();
        return new ClusterResponse(serverList, actionStatus);
    }

    /**
     * 1.先查数源名
     * 2.通过数源类型-数据库类型 转换判断，如果是文件型 则只删除活跃节点的数据集
     * 2.如果是数据库型 则全删
     */
    @SneakyThrows
    public ClusterResponse<String> deleteDataSet(String serviceName, KqDataServiceDelDataSetVO dataServiceDelDataset) {
        List<String> serverList = gisManagerService.getStartedServiceNodes(serviceName);

        if(CollUtil.isEmpty(serverList)) {
            return new ClusterResponse<>();
        }else if(serverList.size() == 1) {
            return doAction(serverList, s -> CommonUtil.call(() -> dataService.deleteDataset(serviceName, dataServiceDelDataset, new URI[]{URLUtil.toURI(s)})));
        }

        //多节点情况下才需要做以下处理
        JSONObject jsonObject = dataService.getDatasource(serviceName, dataServiceDelDataset.getDatasourceName());
        String connectType = jsonObject.getString("datasourceType");
        log.info("server [{}] datasource [{}] connectType is [{}]", serviceName, dataServiceDelDataset.getDatasourceName(), connectType);
        // The data source's datasourceType string is matched against the dataType column of the DB
        // type table.
        DBTypeEntity dict = new DBTypeEntity().setDataType(connectType);
        List<DBTypeEntity> dbTypes = dbTypeMapper.findByParam(dict);

        // When no DB type row matches, nothing is deleted on any node and an empty response is
        // returned.
        if (CollUtil.isEmpty(dbTypes)) {
            return new ClusterResponse<>();
        }
        int sqlType = dbTypes.get(0).getSqlType();
        //1 indicates file type
        List<String> targetServers = sqlType == 1 ? ListUtil.toList(serverList.get(0)) : serverList;
        return doAction(targetServers, s -> CommonUtil.call(() -> dataService.deleteDataset(serviceName, dataServiceDelDataset, new URI[]{URLUtil.toURI(s)})));

    }

}
