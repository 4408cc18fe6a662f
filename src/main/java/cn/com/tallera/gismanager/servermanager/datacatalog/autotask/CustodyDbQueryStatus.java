/*
 * Every five seconds, reads the custody database task map from the cache. For each entry with
 * status 0, it queries that node's task progress and replaces the entry with an object built from
 * the result's mainProgress.
 */
package cn.com.tallera.gismanager.servermanager.datacatalog.autotask;

import cn.com.tallera.common.cache.IKanqCacheFacade;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.service.DBConnService;
import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CustodyDbQueryStatus {

    @Autowired
    DBConnService dbConnService;
    @Autowired
    IKanqCacheFacade kanqCacheFacade;

    @Scheduled(cron = "0/5 * * * * ?")
    public void task() {
        Map<String, JSONObject> map = kanqCacheFacade.get(GlobalConstants.CUSTODY_DB_STATUS, Map.class);
        // A null or empty cached map ends the run with no queries.
        if (MapUtil.isEmpty(map)) {
            return;
        }
        for (String key : map.keySet()) {
            JSONObject data = map.get(key);
            // Only entries whose status is 0 are polled; all others are left as they are.
            if (data.getInteger("status")==0){
                // The query is keyed by the entry's nodeAlias and taskId, and a null result leaves
                // the entry unchanged.
                JSONObject statusResult = dbConnService.queryStatus(data.getString("nodeAlias"),data.getString("taskId")).getResult();
                if (statusResult != null) {
                    // The status and counts sit under mainProgress of the query result.
                    JSONObject mainProgressJson = statusResult.getJSONObject("mainProgress");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("taskId", data.getString("taskId"));
                    jsonObject.put("nodeAlias", data.getString("nodeAlias"));
                    jsonObject.put("status", mainProgressJson.getString("status"));
                    jsonObject.put("allCount", mainProgressJson.getInteger("allCount"));
                    jsonObject.put("finishedCount", mainProgressJson.getInteger("finishedCount"));
                    jsonObject.put("succeedCount", mainProgressJson.getInteger("succeedCount"));
                    jsonObject.put("message", mainProgressJson.getString("message"));
                    // Replacing the value of an existing key does not change the key set, so this
                    // put is allowed while iterating it.
                    map.put(key, jsonObject);
                }
            }
        }

    }

}
