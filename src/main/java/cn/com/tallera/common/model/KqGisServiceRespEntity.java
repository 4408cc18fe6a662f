/*
 * Generic node reply holding a result, a result-code string and a message. The static factories
 * build it: success leaves the message null, and the two-argument makeResp leaves the result null.
 */
package cn.com.tallera.common.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 一个 GIS 节点对一次操作的应答.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class KqGisServiceRespEntity<T> implements Serializable {

    private T result;
    private String resultCode;
    private String message;

    public static <T> KqGisServiceRespEntity<T> success(T result) {
        return makeResp(KqGisServiceRespCode.SUCCESS, null, result);
    }

    public static <T> KqGisServiceRespEntity<T> makeResp(KqGisServiceRespCode code, String message) {
        return makeResp(code, message, null);
    }

    public static <T> KqGisServiceRespEntity<T> makeResp(KqGisServiceRespCode code, String message, T result) {
        // The chained setters from @Accessors(chain = true) return this, so the whole reply is
        // built in one expression.
        return new KqGisServiceRespEntity<T>().setResultCode(code.getCode()).setMessage(message).setResult(result);
    }

}
