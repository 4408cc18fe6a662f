package cn.com.tallera.common.model.kqgis.dto;

import lombok.Data;

/**
 * 空间参考, prj 为其 WKT 文本
 */
@Data
public class CRSInfo {

    private String prj;

}
