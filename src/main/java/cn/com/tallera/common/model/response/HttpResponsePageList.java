/*
 * Success response whose data is a PageList built from a MyBatis-Plus IPage, copying page number,
 * size, total and records.
 */
package cn.com.tallera.common.model.response;

import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;

import com.baomidou.mybatisplus.core.metadata.IPage;

/**
 * 成功的响应, 携带一页记录.
 */
public class HttpResponsePageList<T> extends KqRespEntity<PageList<T>> {

    public HttpResponsePageList(IPage<T> page) {
        super(KqRespCode.SUCCESS.getCode(), KqRespCode.SUCCESS.getMsg(), new PageList<>(page));
    }

}
