/*
 * Reshapes a KqRespEntity into the status/title/description/data form. adapterTo copies code to
 * status, puts the message into both title and description, and passes data through unchanged;
 * success wraps KqRespEntity.success first.
 */
package cn.com.tallera.common.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 标准响应格式 {status, title, description, data}, 与用户中心的响应一致.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class KqRespEntityAdapterToStandard<E extends KqRespEntity<?>> implements Serializable {

    private Integer status;
    private String title;
    private String description;
    private Object data;

    public static <T> KqRespEntityAdapterToStandard<KqRespEntity<T>> success(T data) {
        return adapterTo(KqRespEntity.success(data));
    }

    /**
     * Example: an entity with code 200 and msg "ok" yields status 200, title "ok" and description
     * "ok".
     */
    public static <T> KqRespEntityAdapterToStandard<KqRespEntity<T>> adapterTo(KqRespEntity<T> entity) {
        return new KqRespEntityAdapterToStandard<KqRespEntity<T>>().setStatus(entity.getCode())
                .setTitle(entity.getMsg()).setDescription(entity.getMsg()).setData(entity.getData());
    }

}
