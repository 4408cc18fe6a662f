package cn.com.tallera.common.model;

import lombok.Data;

/**
 * 更新服务属性的参数. name 在绑定之后由路径或参数中的服务名填入.
 */
@Data
public class KqServicePropsParams {

    /** 服务名 (带目录名) */
    private String name;
    private String aliasname;
    private String description;
    /** 标签, 多个以逗号分隔 */
    private String serviceTags;

}
