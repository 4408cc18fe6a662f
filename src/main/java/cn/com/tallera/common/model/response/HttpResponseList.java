/*
 * List-carrying success response. The constructor fixes the SUCCESS code and message, and empty()
 * supplies a new ArrayList, so the data is [] rather than null.
 */
package cn.com.tallera.common.model.response;

import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 成功的响应, 携带一个列表.
 */
public class HttpResponseList<T> extends KqRespEntity<List<T>> {

    public HttpResponseList(List<T> data) {
        super(KqRespCode.SUCCESS.getCode(), KqRespCode.SUCCESS.getMsg(), data);
    }

    public static <T> HttpResponseList<T> empty() {
        return new HttpResponseList<>(new ArrayList<>());
    }

}
