/*
 * Parameters for distributed tile cutting. Lombok @Data generates the other accessors, while both
 * thread-count pairs are written by hand.
 */
package cn.com.tallera.common.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 启动分布式切图的参数. 请求中的 threadNum 在发往节点前复制到节点使用的 threadnum.
 * 两者的访问方法名只差大小写: Lombok 不会同时生成, 故手写; toString/equals 也须直接读字段.
 */
@Data
@ToString(doNotUseGetters = true)
@EqualsAndHashCode(doNotUseGetters = true)
public class KqDistributecacheParams {

    private String servicename;
    /** 与 servicename 一起标识切图任务 (停止、查询进度时同样传入) */
    private Integer tileType;
    private Integer threadNum;
    /**
     * This field is separate from threadNum: setting one leaves the other unchanged.
     */
    private Integer threadnum;

    public Integer getThreadNum() {
        return threadNum;
    }

    public void setThreadNum(Integer threadNum) {
        this.threadNum = threadNum;
    }

    public Integer getThreadnum() {
        return threadnum;
    }

    public void setThreadnum(Integer threadnum) {
        this.threadnum = threadnum;
    }

}
