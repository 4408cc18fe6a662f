/*
 * Shared controller helpers that fold per-node results of a cluster action into one response.
 */
package cn.com.tallera.gismanager.controller;

import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;

import cn.hutool.core.collection.CollUtil;

import java.util.stream.Collectors;

/**
 * 控制器的基类.
 */
public class BaseController {

    /**
     * 各节点都成功时为成功 (未应答的节点不计); 否则为错误, 消息中列出失败节点及其消息. 没有节点 (null) 时为节点不可用.
     */
    public static KqRespEntity<String> processClusterResponse(ClusterResponse<?> response) {
        // Because && binds tighter, this is: response null, or status map null, or (status map
        // empty and server list empty). An empty map with a non-empty server list falls through
        // and ends as success.
        if (response == null || response.getActionStatus() == null
                || response.getActionStatus().isEmpty() && CollUtil.isEmpty(response.getServerList())) {
            return KqRespEntity.makeResp(KqRespCode.NODE_NOT_AVAILABLE.getCode(), KqRespCode.NODE_NOT_AVAILABLE.getMsg(), null);
        }
        // For example, {n1: success, n2: error "timeout"} gives "n2: timeout". A null entity gives
        // "n2: null", and several failures are joined with "; ".
        String failures = response.getActionStatus().entrySet().stream()
                .filter(e -> !isSuccess(e.getValue()))
                .map(e -> e.getKey() + ": " + (e.getValue() == null ? null : e.getValue().getMessage()))
                .collect(Collectors.joining("; "));
        if (failures.isEmpty()) {
            return KqRespEntity.success(null);
        }
        return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST.getCode(), failures, null);
    }

    private static boolean isSuccess(KqGisServiceRespEntity<?> resp) {
        // A null entity or a null result code counts as a failure.
        return resp != null && KqGisServiceRespCode.SUCCESS.getCode().equals(resp.getResultCode());
    }

}
