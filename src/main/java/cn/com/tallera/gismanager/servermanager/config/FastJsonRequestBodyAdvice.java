/*
 * Request-body advice for handler parameters typed as fastjson JSON subclasses. supports selects
 * those parameters, and afterBodyRead rebuilds the body that the converter has already read.
 */
package cn.com.tallera.gismanager.servermanager.config;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * 绑定为 fastjson JSONObject/JSONArray 的请求体由 Jackson 读入, 其中嵌套的对象和数组是 Map 和 List;
 * 读后转为 fastjson 自己的对象, 代码按 instanceof JSONArray 等判断.
 */
@RestControllerAdvice
public class FastJsonRequestBodyAdvice extends RequestBodyAdviceAdapter {

    @Override
    public boolean supports(@NonNull MethodParameter methodParameter, @NonNull Type targetType,
                            @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // Only raw Class targets match, so generic types such as List<JSONObject> are not
        // rewritten. JSON is the shared base of JSONObject and JSONArray.
        return targetType instanceof Class && JSON.class.isAssignableFrom((Class<?>) targetType);
    }

    @NonNull
    @Override
    public Object afterBodyRead(@NonNull Object body, @NonNull HttpInputMessage inputMessage, @NonNull MethodParameter parameter,
                                @NonNull Type targetType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // The body is serialised and then parsed again, so an object becomes a JSONObject, an
        // array becomes a JSONArray, and every nested Map or List becomes the fastjson type too.
        return JSON.parse(JSON.toJSONString(body));
    }

}
