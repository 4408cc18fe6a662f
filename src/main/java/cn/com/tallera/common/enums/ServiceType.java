/*
 * Lists the service types, each with the string value that is stored and used in JSON, and a
 * Chinese display title. Both JSON libraries work through value: Jackson writes getValue via
 * @JsonValue and reads through the get factory, while fastjson reads through the nested
 * ValueDeserializer registered by @JSONType. get is the single lookup, and the isX helpers
 * classify a type or a value string.
 */
package cn.com.tallera.common.enums;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.lang.reflect.Type;

/**
 * 服务类型. value 为 service_info.service_type / service_type.name 的值, JSON 中也以 value 表示.
 */
@JSONType(deserializer = ServiceType.ValueDeserializer.class)
public enum ServiceType {

    MAP_SERVICE("MapService", "地图服务"),
    DATA_SERVICE("DataService", "数据服务"),
    THREE_D_SERVICE("3DService", "3D服务"),
    REAL_SPACE_SERVICE("RealSpaceService", "三维服务"),
    NETWORK_SERVICE("NetworkService", "网络分析服务"),
    PLOTTING_SERVICE("PlottingService", "动态标绘服务"),
    SPATIAL_ANALYSIS_SERVICE("SpatialAnalysisService", "空间分析服务"),
    IMAGE_SERVICE("ImageService", "影像服务"),
    TILE_SERVICE("TileService", "瓦片服务"),
    WEB_PRINT_SERVICE("WebPrintService", "网络打印服务"),
    AGGR_SERVICE("AggrService", "聚合服务"),
    COMMON_SERVICE("CommonService", "共享服务"),
    // 大数据服务
    DATAFLOW("dataflow", "数据流服务"),
    GEOCODING("geocoding", "地理编码服务");

    private final String value;
    private final String title;

    ServiceType(String value, String title) {
        this.value = value;
        this.title = title;
    }

    /**
     * Jackson writes the enum as this string, so THREE_D_SERVICE becomes "3DService".
     */
    @JsonValue
    @JSONField
    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 按 value 取类型 (也认枚举名, 如 JSON.toJSON 转出的), 未知时为 null
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static ServiceType get(String value) {
        for (ServiceType type : values()) {
            // Either the stored value or the constant name matches, so both "3DService" and
            // "THREE_D_SERVICE" resolve. The comparison is case-sensitive, and null or an unknown
            // string returns null.
            if (type.value.equals(value) || type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isBigDataService(ServiceType type) {
        return type == DATAFLOW || type == GEOCODING;
    }

    public static boolean isBigDataService(String value) {
        // An unknown value maps to null, which is neither DATAFLOW nor GEOCODING, so the result is
        // false.
        return isBigDataService(get(value));
    }

    public static boolean isAggrService(String value) {
        // This is an exact, case-sensitive comparison; unlike get, the constant name
        // "AGGR_SERVICE" does not match.
        return AGGR_SERVICE.value.equals(value);
    }

    public static boolean isCommonService(String value) {
        return COMMON_SERVICE.value.equals(value);
    }

    public static boolean isRealSpaceService(ServiceType type) {
        return type == REAL_SPACE_SERVICE;
    }

    /**
     * fastjson 按 value 反序列化 (默认按枚举名)
     */
    public static class ValueDeserializer implements ObjectDeserializer {

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            // parse reads the next JSON value of whatever kind. A non-string, such as a number, is
            // turned into text with toString before lookup, and an unmatched value yields null
            // instead of an error.
            Object value = parser.parse();
            return value == null ? null : (T) get(value.toString());
        }

        @Override
        public int getFastMatchToken() {
            return 0;
        }
    }

}
