/*
 * Checks how BaseController.processClusterResponse folds the per-node answers of a ClusterResponse
 * into one KqRespEntity: all successes give SUCCESS, one failure gives BAD_REQUEST naming the
 * failing node, and a null response gives NODE_NOT_AVAILABLE.
 */
package cn.com.tallera.gismanager.controller;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BaseControllerTest {

    /**
     * Builds a two-node ClusterResponse whose actionStatus maps node URLs to the given answers;
     * the LinkedHashMap keeps insertion order, node1 then node2.
     */
    private static ClusterResponse<Boolean> answers(KqGisServiceRespEntity<Boolean> first, KqGisServiceRespEntity<Boolean> second) {
        Map<String, KqGisServiceRespEntity<Boolean>> status = new LinkedHashMap<>();
        status.put("http://node1", first);
        status.put("http://node2", second);
        return new ClusterResponse<Boolean>().setActionStatus(status);
    }

    @Test
    void clusterAnswerSucceedsOnlyWhenEveryNodeDoes() {
        assertThat(BaseController.processClusterResponse(answers(KqGisServiceRespEntity.success(true), KqGisServiceRespEntity.success(true))).getCode())
                .isEqualTo(KqRespCode.SUCCESS.getCode());
        KqRespEntity<String> failed = BaseController.processClusterResponse(answers(KqGisServiceRespEntity.success(true),
                KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, "disk full")));
        assertThat(failed.getCode()).isEqualTo(KqRespCode.BAD_REQUEST.getCode());
        assertThat(failed.getMsg()).isEqualTo("http://node2: disk full");
        // no node answered at all
        assertThat(BaseController.processClusterResponse(null).getCode()).isEqualTo(KqRespCode.NODE_NOT_AVAILABLE.getCode());
    }

}
