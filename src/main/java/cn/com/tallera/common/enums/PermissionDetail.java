/*
 * Converts between comma-separated permission id strings and name-keyed detail maps for browse
 * (1), search (2) and edit (3). splitIds normalizes an id string, and getByIds builds a map in
 * declaration order with every name present. The other helpers produce the id string for all
 * permissions or for the anonymous ones, or test whether one name is granted.
 */
package cn.com.tallera.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 权限明细, id 与 permission_detail 表一致. permission_ids 为逗号分隔的 id, 如 "1,2".
 * 明细 map: 权限名 -> "1"(有) / "0"(无), 含全部权限名.
 */
public enum PermissionDetail {

    BROWSE(1, "browse", true),
    SEARCH(2, "search", true),
    EDIT(3, "edit", false);

    private final int id;
    private final String name;
    /** 匿名用户是否拥有 */
    private final boolean anonymous;

    PermissionDetail(int id, String name, boolean anonymous) {
        this.id = id;
        this.name = name;
        this.anonymous = anonymous;
    }

    /**
     * 按权限 id 串生成明细, 空串或 null 时全为 "0"
     */
    public static Map<String, Object> getByIds(String ids) {
        List<String> idList = splitIds(ids);
        Map<String, Object> result = new LinkedHashMap<>();
        for (PermissionDetail detail : values()) {
            // Ids are compared as trimmed strings, so "1, 3" gives browse "1", search "0" and edit
            // "1", while an id such as "01" matches nothing.
            result.put(detail.name, idList.contains(String.valueOf(detail.id)) ? "1" : "0");
        }
        return result;
    }

    /**
     * 匿名权限的 id 串
     */
    public static String getAnonymousIds() {
        // With the current constants this gives "1,2", because edit is not anonymous.
        return Arrays.stream(values()).filter(d -> d.anonymous)
                .map(d -> String.valueOf(d.id)).collect(Collectors.joining(","));
    }

    /**
     * 全部权限的 id 串
     */
    public static String getAllIds() {
        return Arrays.stream(values()).map(d -> String.valueOf(d.id)).collect(Collectors.joining(","));
    }

    /**
     * 全部权限均为 "1" 的明细
     */
    public static Map<String, Object> getFull() {
        // getAllIds gives "1,2,3", so every value in the map is "1".
        return getByIds(getAllIds());
    }

    /**
     * 全部权限均为 "0" 的明细
     */
    public static Map<String, Object> getNull() {
        return getByIds(null);
    }

    /**
     * 权限名 name 是否在 id 串 ids 中
     */
    public static boolean checkNameInIds(String ids, String name) {
        List<String> idList = splitIds(ids);
        // An unknown name falls through to false, and so does a known name when ids is null or
        // blank.
        for (PermissionDetail detail : values()) {
            if (detail.name.equals(name)) {
                return idList.contains(String.valueOf(detail.id));
            }
        }
        return false;
    }

    private static List<String> splitIds(String ids) {
        // Null or whitespace-only input yields an immutable empty list, so no id matches.
        if (ids == null || ids.trim().isEmpty()) {
            return Collections.emptyList();
        }
        // Empty pieces, such as the middle one in "1,,2", remain as "" entries and match no
        // permission id.
        return Arrays.stream(ids.split(",")).map(String::trim).collect(Collectors.toList());
    }

}
