/*
 * Request body naming a data source and the datasets to delete from it; Swagger marks both fields
 * as required in the API docs.
 */
package cn.com.tallera.common.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 从数据服务的数据源中删除数据集的参数 (JSON 请求体), 原样发往 GIS 节点
 */
@Data
@ApiModel(description = "数据服务删除数据集参数")
public class KqDataServiceDelDataSetVO {

    @ApiModelProperty(value = "数据源名称", required = true)
    private String datasourceName;

    @ApiModelProperty(value = "数据集名称列表", required = true)
    private List<String> datasetNames;

}
