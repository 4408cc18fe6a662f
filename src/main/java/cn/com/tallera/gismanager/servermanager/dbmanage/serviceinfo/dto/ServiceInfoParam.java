/*
 * Carries the filters, sort and paging of a service-record query and turns them into a
 * MyBatis-Plus Page. setSortBy maps client field names to column names and drops anything that is
 * not one column with an optional direction, and getPageInfo later reads index, size and the
 * stored sortBy through toOrderItem.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto;

import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.xiaoymin.knife4j.core.util.StrUtil;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 服务信息入参类
 * 
 */
@Data
@Accessors(chain = true)
public class ServiceInfoParam implements Serializable {

    private String serviceName;

    private String folderName;

    private List<String> serviceType;

    private List<String> nodeUrl;

    private List<String> serviceTag;

    private String sortBy;

    private boolean authFilter = true;

    @ApiModelProperty("页索引，从1开始")
    private int index = 1;
    @ApiModelProperty("页大小")
    private int size = 10;

    /**
     * Only the first matching name is replaced, e.g. "serviceHits desc" becomes "hits desc". The
     * value is stored untrimmed, which is why toOrderItem trims it again.
     */
    public ServiceInfoParam setSortBy(String sortBy) {
        if (StrUtil.isNotBlank(sortBy)) {
            if (sortBy.contains("lastModifyTime")) {
                sortBy = sortBy.replace("lastModifyTime", "modify_time");
            } else if (sortBy.contains("modifyTime")) {
                sortBy = sortBy.replace("modifyTime", "modify_time");
            } else if (sortBy.contains("serviceHits")) {
                sortBy = sortBy.replace("serviceHits", "hits");
            }
        }
        // 排序只能是一个列名 (可带 asc/desc), 否则按默认排序
        this.sortBy = StrUtil.isBlank(sortBy) || sortBy.trim().matches("(?i)\\w+(\\s+(asc|desc))?") ? sortBy : null;
        return this;
    }

    /**
     * Defaults to create_time descending when sortBy is blank. One token sorts ascending; with
     * two, "asc" in any case sorts ascending and anything else descending, e.g. " modify_time
     * DESC" collapses to "modify_time DESC" and gives modify_time descending.
     */
    private OrderItem toOrderItem() {
        OrderItem item = OrderItem.desc("create_time");
        if (StrUtil.isBlank(sortBy)) {
            return item;
        }
        String normalized = sortBy.replaceAll("\\s+", " ");
        String[] parts = normalized.trim().split(" ");
        if (parts.length == 1) {
            item = OrderItem.asc(parts[0]);
        } else {
            boolean asc = parts[1].equalsIgnoreCase("asc");
            item = asc ? OrderItem.asc(parts[0]) : OrderItem.desc(parts[0]);
        }
        return item;
    }

    public <T> Page<T> getPageInfo() {
        Page<T> page = new Page<>(index, size);
        return page.addOrder(toOrderItem());
    }
}
