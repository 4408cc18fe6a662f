/*
 * Field name and type of a dataset; toMap turns a list of fields into a fastjson array with one
 * object per field.
 */
package cn.com.tallera.common.model.kqgis.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.List;

import lombok.Data;

/**
 * 数据集的字段, 由 GIS 节点返回
 */
@Data
public class FieldInfo {

    private String name;
    /** 字段类型 */
    private String type;

    /**
     * 字段列表转为 JSON 数组, 每个字段一个对象; null 时为空数组
     */
    public static JSONArray toMap(List<FieldInfo> fields) {
        JSONArray array = new JSONArray();
        if (fields == null) {
            return array;
        }
        for (FieldInfo field : fields) {
            // JSON.toJSON converts the bean into a JSONObject keyed by its properties, for example
            // {name, type}.
            array.add(JSON.toJSON(field));
        }
        return array;
    }

}
