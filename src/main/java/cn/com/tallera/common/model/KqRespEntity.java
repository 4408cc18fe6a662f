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

    private Integer code;
    private String msg;
    private T data;

    public static <T> KqRespEntity<T> success(T data) {
        return makeResp(KqRespCode.SUCCESS.getCode(), KqRespCode.SUCCESS.getMsg(), data);
    }

    public static <T> KqRespEntity<T> makeResp(int code, String msg, T data) {
        return new KqRespEntity<>(code, msg, data);
    }

}
