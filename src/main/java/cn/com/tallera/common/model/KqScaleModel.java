package cn.com.tallera.common.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 生成比例尺文件的请求体, 原样发往 GIS 节点. 形如服务的 scaleinfo:
 * {"scalemode": 1, "scales": [{"id": 0, "static": false, "scale": 5.91658710909E8}, ...]}
 */
@Data
public class KqScaleModel {

    private Integer scalemode;
    private List<Map<String, Object>> scales;

}
