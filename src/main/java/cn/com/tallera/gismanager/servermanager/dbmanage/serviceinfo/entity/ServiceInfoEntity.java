/*
 * Maps service_info rows and turns them into the BaseServiceInfo model. The property column holds
 * the service's JSON description. convertTo parses it, fills gaps from the row's own columns, then
 * stamps the row's status and resource id on the result. status and resourceId are not columns and
 * hold values only when a query fills them.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity;

import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 服务表, 一个节点上的一个服务一行
 */
@Data
@Accessors(chain = true)
@TableName("service_info")
public class ServiceInfoEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("name")
    String name;
    @TableField("alias")
    String alias;
    @TableField("node_url")
    String nodeUrl;
    @TableField("folder_id")
    Integer folderId;
    @TableField("service_type")
    String serviceType;
    @TableField("service_status")
    String serviceStatus;
    @TableField("description")
    String description;
    @TableField("owner")
    String owner;
    @TableField("cid")
    Integer cid;
    @TableField("enabled")
    Boolean enabled;
    @TableField("start_type")
    String startType;
    @TableField("property")
    String property;
    @TableField("hits")
    Integer hits;
    @TableField("service_tag")
    String serviceTag;
    @TableField("create_time")
    String createTime;
    @TableField("modify_time")
    String modifyTime;

    // service_status 列, 由 mapper XML 的查询填入
    @TableField(exist = false)
    String status;
    // resource.id, 由 mapper XML 的查询按服务名关联填入
    @TableField(exist = false)
    Integer resourceId;

    /**
     * property 转为服务信息 (BaseServiceInfo.parse), 状态与资源 id 以本行为准. property 为空或无法解析时为 null.
     * property 中没有 serviceType 的 (共享服务的元数据) 取本行的服务类型, 名称、别名、属主为空时也取本行的.
     */
    public BaseServiceInfo convertTo() {
        // A blank property returns null before any parsing, so rows without metadata never reach
        // the JSON parser.
        if (StrUtil.isBlank(property)) {
            return null;
        }
        BaseServiceInfo info;
        try {
            JSONObject json = JSON.parseObject(property);
            // parseObject can return null for non-blank text, so this check is separate from the
            // blank check above.
            if (json == null) {
                return null;
            }
            // The type must be in place before parse, because parse chooses the BaseServiceInfo
            // subclass from this JSON, as CommonModelsTest shows for MapService and AggrService.
            if (StrUtil.isBlank(json.getString("serviceType"))) {
                json.put("serviceType", serviceType);
            }
            info = BaseServiceInfo.parse(json);
        } catch (JSONException e) {
            return null;
        }
        // The check is for blank, not only null, so a name of "  " in property is also replaced by
        // the row's name.
        if (StrUtil.isBlank(info.getName())) {
            info.setName(name);
        }
        if (StrUtil.isBlank(info.getAlias())) {
            info.setAlias(alias);
        }
        if (StrUtil.isBlank(info.getOwner())) {
            info.setOwner(owner);
        }
        // Status is read from serviceStatus, not from the status field that mapper queries fill.
        return info.setStatus(serviceStatus).setResourceId(resourceId);
    }

    /**
     * 逐行 convertTo, 转换不了的行不列出
     */
    public static List<BaseServiceInfo> convertTo(List<ServiceInfoEntity> entities) {
        // The list and its entries must be non-null. Rows that convert to null are dropped, so
        // three rows, one with a blank property, give two items.
        return entities.stream().map(e -> e.convertTo()).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
