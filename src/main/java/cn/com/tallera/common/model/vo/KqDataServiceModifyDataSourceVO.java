package cn.com.tallera.common.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import lombok.Data;

/**
 * 修改数据服务的数据源连接信息的参数 (JSON 请求体), 原样发往 GIS 节点.
 * connInfo 的键与添加数据源时相同: connecttype, server, instance, database, user, password, filepath, folderpath
 */
@Data
@ApiModel(description = "数据服务修改数据源参数")
public class KqDataServiceModifyDataSourceVO {

    @ApiModelProperty(value = "数据源名称", required = true)
    private String datasourceName;

    @ApiModelProperty(value = "新的连接信息", required = true)
    private Map<String, Object> connInfo;

}
