package cn.com.tallera.common.model.kqgis;

import cn.com.tallera.common.model.kqgis.dto.CRSInfo;

import lombok.Data;

/**
 * 数据集 (要素表或要素集), 由 GIS 节点返回. 子数据集的 parentDatasetName 为其所属要素集的名称, 顶层为空;
 * parentDataset 为 true 表示其本身是可包含子数据集的要素集.
 */
@Data
public class KqDataset {

    private String name;
    /** 几何类型, 要素集为空 */
    private String geometryType;
    private String parentDatasetName;
    private boolean parentDataset;
    /** 空间参考 */
    private CRSInfo srs;

}
