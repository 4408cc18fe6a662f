/*
 * Declares a Feign client for the user center, with its host taken from the AUTH_HOST property and
 * replies decoded by UpmsFeignConfig. Most lookups take a Map whose entries all become query
 * parameters, so the caller chooses the keys.
 */
package cn.com.tallera.basic.upms;

import cn.com.tallera.common.dto.ResponseMessageDto;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 用户中心. 应答为 {status, title, description, data}, 其中的对象与数组解为 fastjson 的 JSONObject 与 JSONArray.
 */
@FeignClient(name = "upms", url = "http://${AUTH_HOST}", configuration = UpmsFeignConfig.class)
public interface IUpmsService {

    /**
     * Posts the credentials as a JSON body.
     */
    @PostMapping("/login")
    Map<String, Object> login(@RequestBody LoginData loginData);

    @GetMapping("/authorize")
    Map<String, Object> authorize(@RequestParam Map<String, Object> params);

    @GetMapping("/personnel/getAllInfoByPersonnelId")
    Map<String, Object> getAllInfoByPersonnelId(@RequestParam Map<String, Object> params);

    @GetMapping("/personnel/getPersonnelById")
    Map<String, Object> getPersonnelById(@RequestParam Map<String, Object> params);

    @GetMapping("/user/list")
    Map<String, Object> getUserList(@RequestParam Map<String, Object> params);

    /**
     * Checks whether the user of the token is a root user. The token goes as the ua_token query
     * parameter.
     */
    @GetMapping("/user/isRootUser")
    boolean isRootUser(@RequestParam("ua_token") String uaToken);

    /**
     * Same check, with an optional tenantCode parameter.
     */
    @GetMapping("/user/isRootUser")
    boolean isRootUser(@RequestParam("ua_token") String uaToken, @RequestParam(value = "tenantCode", required = false) String tenantCode);

    /**
     * 用户中心的操作日志, 分页: data 为 {records, total, current, size}.
     */
    @GetMapping("/log/list")
    ResponseMessageDto getLogList(@RequestParam Map<String, Object> params);

    /**
     * Login body. Chained accessors make each setter return this, so the body can be built in one
     * expression.
     */
    @Data
    @Accessors(chain = true)
    class LoginData {
        private String username;
        private String password;
        /**
         * Sent under the key cclientCode, spelled exactly as here.
         */
        private String cclientCode;
    }

}
