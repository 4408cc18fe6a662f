/*
 * Paging input bound from requests, turned into a MyBatis-Plus Page that the pagination
 * interceptor in MybatisPlusConfig applies.
 */
package cn.com.tallera.common.util.page;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import lombok.Data;

/**
 * 分页参数. pageNum 从 1 开始.
 */
@Data
public class Query {

    private Integer pageNum = 1;
    private Integer pageSize = 10;

    public static <T> Page<T> getPage(Query query) {
        // Unboxing fails if a request sets pageNum or pageSize to null.
        return new Page<>(query.getPageNum(), query.getPageSize());
    }

}
