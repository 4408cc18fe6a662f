/*
 * Uniform response envelope of a code, a message and a payload. Every static factory ends in
 * makeResp, which calls the protected all-args constructor that subclasses also use; setters chain
 * and return the entity.
 */
package cn.com.tallera.common.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Accessors(chain = true)
public class KqRespEntity<T> implements Serializable {

    /**
     * Shared raw success entity with null data, built once when the class loads.
     */
    @SuppressWarnings("rawtypes")
    public static final KqRespEntity SUCCESS = success(null);

    private Integer code;
    private String msg;
    private T data;

    public static <T> KqRespEntity<T> success(T data) {
        return makeResp(KqRespCode.SUCCESS.getCode(), KqRespCode.SUCCESS.getMsg(), data);
    }

    public static <T> KqRespEntity<T> makeResp(int code, String msg, T data) {
        return new KqRespEntity<>(code, msg, data);
    }

    public static <T> KqRespEntity<T> makeResp(KqRespCode respCode) {
        return makeResp(respCode.getCode(), respCode.getMsg(), null);
    }

    public static <T> KqRespEntity<T> makeResp(KqRespCode respCode, String msg) {
        return makeResp(respCode.getCode(), msg, null);
    }

    public static <T> KqRespEntity<T> badRequest(String msg) {
        return makeResp(KqRespCode.BAD_REQUEST, msg);
    }

}
