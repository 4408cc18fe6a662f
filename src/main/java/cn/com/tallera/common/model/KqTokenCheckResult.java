/*
 * Outcome of a token check: a validity flag, login and display names, and a detail-view permission
 * flag; setters chain.
 */
package cn.com.tallera.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class KqTokenCheckResult {

    private boolean tokenValid;
    private String cloginName;
    private String cname;
    /** 能否查看服务详情 (对服务有 browse 权限) */
    private boolean viewServiceDetail;

}
