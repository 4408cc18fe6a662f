/*
 * Common service properties shared by every service subtype, read from node JSON or from stored
 * property text. parse turns a JSON string or object into the subclass matching its serviceType.
 * Jackson also calls the JSONObject overload as a delegating creator, so deserialising a
 * BaseServiceInfo goes through the same dispatch. The alias field maps to the JSON key aliasName.
 */
package cn.com.tallera.common.model.kqgis;

import cn.com.tallera.common.enums.ServiceType;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 服务信息. 节点返回的服务属性, 也是 service_info.property 中保存的 JSON; parse 按 serviceType 选择子类.
 */
@Data
@Accessors(chain = true)
public class BaseServiceInfo implements KqBaseService {

    private String name;
    @JSONField(name = "aliasName")
    @JsonProperty("aliasName")
    private String alias;
    private String description;
    private ServiceType serviceType;
    /** running / stopped / noState ... */
    private String status;
    private Integer state;
    private boolean folder;
    private String url;
    private String thumbFileName;
    private String thumbUrl;
    private String owner;
    private String cid;
    private Boolean enabled;
    private String startType;
    private String createTime;
    private String modifyTime;
    /** 服务所在节点的别名 */
    private List<String> nodeAliases;
    private Integer resourceId;
    /** 当前用户是否为所有者 */
    private Boolean have;
    private JSONObject permissionDetails;
    /** 逗号分隔的标签 */
    private String serviceTags;

    public static BaseServiceInfo parse(String json) {
        // Null or blank text yields null rather than an empty instance.
        if (StrUtil.isBlank(json)) {
            return null;
        }
        return parse(JSON.parseObject(json));
    }

    /**
     * 按 serviceType 转为对应子类; 无 serviceType 而 isCommonService 为 true 的 (共享服务元数据) 为 CommonServiceInfo,
     * 其服务名取自 serviceName. 未知类型为 BaseServiceInfo.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static BaseServiceInfo parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        Object value = json.get("serviceType");
        // The value may already be a ServiceType when the object was built in memory; otherwise it
        // is looked up from its string form.
        ServiceType type = value instanceof ServiceType ? (ServiceType) value : ServiceType.get(json.getString("serviceType"));
        // Consulted only when no type resolves; getBooleanValue treats a missing key as false.
        if (type == null && json.getBooleanValue("isCommonService")) {
            type = ServiceType.COMMON_SERVICE;
        }
        Class<? extends BaseServiceInfo> clazz;
        if (type == null) {
            clazz = BaseServiceInfo.class;
        } else if (type == ServiceType.AGGR_SERVICE) {
            clazz = AggrServiceInfo.class;
        } else if (type == ServiceType.COMMON_SERVICE) {
            clazz = CommonServiceInfo.class;
        } else if (ServiceType.isBigDataService(type)) {
            clazz = BigDataServiceInfo.class;
        } else if (ServiceType.isRealSpaceService(type)) {
            clazz = RealSpaceServiceInfo.class;
        } else {
            // 其余单个实体服务都按地图类属性解析 (迁移服务时各类型都按 MapServiceInfo 读取缓存设置)
            clazz = MapServiceInfo.class;
        }
        // A subclass constructor may set its own type, but the next line overwrites it with the
        // resolved one, which is null for the plain base class.
        BaseServiceInfo info = json.toJavaObject(clazz);
        info.setServiceType(type);
        // Metadata records carry serviceName instead of name, so name is filled from serviceName
        // when it is blank.
        if (StrUtil.isBlank(info.getName())) {
            info.setName(json.getString("serviceName"));
        }
        return info;
    }

}
