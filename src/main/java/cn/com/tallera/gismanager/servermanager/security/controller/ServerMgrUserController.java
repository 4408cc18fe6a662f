/*
 * Exposes two user-lookup endpoints under /user that delegate token validation and account lookup
 * to the user-centre service and wrap the outcome in the standard response entity.
 */
package cn.com.tallera.gismanager.servermanager.security.controller;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqTokenCheckResult;
import cn.com.tallera.common.model.KqUserInfo;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "user")
@RequestMapping(value = "/user", produces = MediaType.APPLICATION_JSON_VALUE)
public class ServerMgrUserController {

    @Autowired UserCenterServiceImpl userCenterService;

    /**
     * 检测token
     */
    @GetMapping("/tokeninfo")
    @ApiOperation("获取token对应的用户信息")
    public KqRespEntity<KqTokenCheckResult> tokenInfo(@RequestParam String authToken) {
        // Validity is recorded but does not gate the lookup: the account is fetched by token
        // regardless, and a token that resolves to no account raises ACCOUNT_INFO_QUERY_FAILED
        // instead of returning a false flag.
        boolean flag = userCenterService.isTokenValid(authToken);

        JSONObject personnelEntity = userCenterService.getByToken(authToken);
        // Both a null and an empty JSON object count as no account here.
        if(CollectionUtil.isEmpty(personnelEntity)){
            throw new KqException(KqRespCode.ACCOUNT_INFO_QUERY_FAILED, authToken);
        }

        KqTokenCheckResult result = new KqTokenCheckResult();
        result.setTokenValid(flag);
        result.setCloginName(personnelEntity.get("cloginName").toString());
        result.setCname(personnelEntity.get("cname").toString());
        return KqRespEntity.success(result);
    }



    /**
     * 认证用户
     */
    @GetMapping("/userinfo")
    @ApiOperation("获取loginName对应的用户信息")
    public KqRespEntity<KqUserInfo> getUserInfoFromLoginName(@RequestParam String loginName, @RequestParam String authToken) {
        // Here the token does gate the lookup: an invalid token returns a success response whose
        // data is null, while a valid token with no matching login name throws.
        boolean flag = userCenterService.isTokenValid(authToken);
        KqUserInfo userInfo = null;
        if(flag){
            JSONObject jsonObject = userCenterService.getByLoginName(loginName, authToken);
            if(jsonObject == null){
                throw new KqException(KqRespCode.ACCOUNT_INFO_QUERY_FAILED, loginName);
            }
            // fastjson maps the JSON fields onto KqUserInfo by property name.
            userInfo =  JSONObject.toJavaObject(jsonObject, KqUserInfo.class);
        }
        return KqRespEntity.success(userInfo);
    }

}
