/*
 * Page of records that is either copied from a database IPage or cut from a full in-memory list by
 * paging. pageNum and pageSize are set first, then total and records. getContent returns records
 * but is hidden from Jackson output.
 */
package cn.com.tallera.common.model.response;

import cn.hutool.core.collection.ListUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * 一页记录. pageNum 从 1 开始.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PageList<T> implements Serializable {

    private int pageNum;
    private int pageSize;
    private long total;
    private List<T> records = new ArrayList<>();

    public PageList(int pageNum, int pageSize) {
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }

    /**
     * 全部记录 list 中的第 pageNum 页.
     */
    public PageList(int pageNum, int pageSize, List<T> list) {
        this(pageNum, pageSize);
        paging(list);
    }

    public PageList(IPage<T> page) {
        // The long page values from IPage are narrowed to int.
        this((int) page.getCurrent(), (int) page.getSize());
        this.total = page.getTotal();
        this.records = page.getRecords();
    }

    /**
     * 从全部记录 list 中取出本页.
     */
    public PageList<T> paging(List<T> list) {
        this.total = list.size();
        // ListUtil.page takes a zero-based page index, hence pageNum - 1. For example, pageNum 2
        // and pageSize 10 over 25 items gives items 10 to 19, with total 25.
        this.records = ListUtil.page(pageNum - 1, pageSize, list);
        return this;
    }

    @JsonIgnore
    public List<T> getContent() {
        return records;
    }

}
