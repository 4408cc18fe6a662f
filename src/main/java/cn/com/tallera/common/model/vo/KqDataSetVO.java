/*
 * Form-bound parameters for a new dataset: its name, an optional parent dataset, type, geometry
 * type and spatial reference.
 */
package cn.com.tallera.common.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 新建数据集的参数 (表单绑定), connInfo 由服务端按数据存储填入后发往 GIS 节点
 */
@Data
@ApiModel(description = "新建数据集参数")
public class KqDataSetVO {

    @ApiModelProperty(value = "数据集名称", required = true)
    private String datasetName;

    @ApiModelProperty("父数据集名称")
    private String parentDatasetName;

    @ApiModelProperty(value = "数据集类型", required = true)
    private String datasetType;

    @ApiModelProperty("几何类型")
    private String geometryType;

    @ApiModelProperty("空间参考系")
    private String srs;

    /**
     * Hidden from the API docs because the server fills it in, not the client.
     */
    @ApiModelProperty(hidden = true)
    private String connInfo;

}
