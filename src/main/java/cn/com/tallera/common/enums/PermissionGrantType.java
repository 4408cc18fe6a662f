package cn.com.tallera.common.enums;

/**
 * 授权类型. PUBLIC/PRIVATE/ANONYMOUS/PERSONAL 的 name 为 resource_permission.grant_type 的值;
 * OWNER(资源所有者) 与 ROOT(超管) 不入库, 仅作权限判断结果的标识.
 */
public enum PermissionGrantType {

    PUBLIC("Public"),
    PRIVATE("Private"),
    ANONYMOUS("Anonymous"),
    PERSONAL("Personal"),
    OWNER("Owner"),
    ROOT("Root");

    private final String name;

    PermissionGrantType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
