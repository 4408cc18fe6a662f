/*
 * Success response subclass: the constructor fixes the SUCCESS code and message, and empty()
 * returns one with null data.
 */
package cn.com.tallera.common.model.response;

import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;

/**
 * 成功的响应, 携带一个结果.
 */
public class HttpResponse<T> extends KqRespEntity<T> {

    public HttpResponse(T data) {
        super(KqRespCode.SUCCESS.getCode(), KqRespCode.SUCCESS.getMsg(), data);
    }

    public static <T> HttpResponse<T> empty() {
        return new HttpResponse<>(null);
    }

}
