/*
 * Named service type with a display alias and a sort index.
 */
package cn.com.tallera.common.model.kqgis;

import lombok.Data;

/**
 * 服务类型. index 为排序序号
 */
@Data
public class KqServiceType {

    private String name;
    private String alias;
    private Integer index;

}
