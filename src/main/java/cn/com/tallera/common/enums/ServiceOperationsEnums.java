/*
 * Maps the four service operations to Chinese display names, with lookup by operation name.
 */
package cn.com.tallera.common.enums;

/**
 * 服务操作, desc 为操作名 (也是权限名 edit), descZh 为其中文名
 */
public enum ServiceOperationsEnums {

    START("start", "启动"),
    STOP("stop", "停止"),
    DELETE("delete", "删除"),
    EDIT("edit", "编辑");

    private final String desc;
    private final String descZh;

    ServiceOperationsEnums(String desc, String descZh) {
        this.desc = desc;
        this.descZh = descZh;
    }

    /**
     * 操作名的中文名, 不区分大小写; 未知的操作名原样返回
     */
    public static String getDescZhByDesc(String desc) {
        for (ServiceOperationsEnums op : values()) {
            // The match ignores case, so "STOP" finds stop. Null matches no constant and is
            // returned as null.
            if (op.desc.equalsIgnoreCase(desc)) {
                return op.descZh;
            }
        }
        return desc;
    }

}
