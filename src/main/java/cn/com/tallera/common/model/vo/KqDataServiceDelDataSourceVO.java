/*
 * Request body naming the data source to delete; Swagger marks the name as required.
 */
package cn.com.tallera.common.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 删除数据服务的数据源的参数 (JSON 请求体), 原样发往 GIS 节点
 */
@Data
@ApiModel(description = "数据服务删除数据源参数")
public class KqDataServiceDelDataSourceVO {

    @ApiModelProperty(value = "数据源名称", required = true)
    private String datasourceName;

}
