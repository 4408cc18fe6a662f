/*
 * Answers user, permission and anonymous-access lookups for other services, and each result is
 * cached for 60 seconds under a key built from its arguments. Tokens never appear raw in cache
 * keys: they are MD5-hashed, and a null token becomes 'NONE'.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.basic.upms.IUpmsService;
import cn.com.tallera.common.cache.anno.KqExpCacheable;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqTokenCheckResult;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.entity.ResourcePermissionEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerManagerFuncCaller {
    private static final Logger log = LoggerFactory.getLogger(ServerManagerFuncCaller.class);
    @Autowired
    IUpmsService upmsService;
    @Autowired
    private ServerMappingService serverMappingService;

    @Autowired
    private UserCenterServiceImpl userCenterService;

    @Autowired
    ResourcePermissionService resourcePermissionService;


    /**
     * The client IP is part of the key, so the same token used from different client IPs is cached
     * separately.
     */
    @KqExpCacheable(prefix = "kanq::feign::servermanager::userinfo",
            key = "'authToken-' + (#authToken == null ? 'NONE' : T(cn.hutool.crypto.SecureUtil).md5(#authToken))"
                    + "+ '-' + #cip",
            ttl = "60")
    public KqRespEntity<KqTokenCheckResult> getUserInfoByToken(String authToken, String cip) {
        JSONObject userInfo = userCenterService.getByToken(authToken);
        // An empty or missing user record raises ACCOUNT_INFO_QUERY_FAILED, and nothing is cached.
        if (CollUtil.isEmpty(userInfo)) {
            throw new KqException(KqRespCode.ACCOUNT_INFO_QUERY_FAILED, authToken);
        }
        // Token validity is queried separately from the user record, so a token can return user
        // details and still be flagged invalid.
        KqTokenCheckResult result = new KqTokenCheckResult().setTokenValid(userCenterService.isTokenValid(authToken));
        result.setCname(userInfo.getString("cname")).setCloginName(userInfo.getString("cloginName"));
        return KqRespEntity.success(result);
    }


    @KqExpCacheable(prefix = "kanq::feign::servermanager::service_can_by_access",
            key = "'authToken-' + (#authToken == null ? 'NONE' : T(cn.hutool.crypto.SecureUtil).md5(#authToken)) +" +
                    " '-' + #serviceName +" +
                    " '-' + #cip",
            ttl = "60"
            )
    public KqRespEntity<KqTokenCheckResult> check(String authToken, String serviceName, String cip) {
        // The token and client IP only shape the cache key. The permission result itself depends
        // on the service name alone.
        KqTokenCheckResult tokenCheckResult = resourcePermissionService.getOfView(serviceName);
        return KqRespEntity.success(tokenCheckResult);
    }

    @KqExpCacheable(prefix = "kanq::feign::servermanager::user_isroot",
                    key = "'token-' + (#token == null ? 'NONE' : T(cn.hutool.crypto.SecureUtil).md5(#token))"
                            + "+ '-' + #cloginName", ttl = "60")
    public KqRespEntity<Boolean> isRootUser(String token, String cloginName) {
        // cloginName only shapes the cache key. The root check itself uses the token alone.
        return KqRespEntity.success(upmsService.isRootUser(token));
    }


    @KqExpCacheable(prefix = "kanq::feign::servermanager::anonymous_permission",
            key = "#serviceName", ttl = "60")
    public KqRespEntity<JSONObject> getAnonymousPermission(String serviceName) {
        //获取服务的匿名访问权限
        ResourcePermissionEntity rp = serverMappingService.getAnonymousPermission(serviceName);
        // The entity is round-tripped through a JSON string so it is returned as a generic
        // JSONObject.
        return KqRespEntity.success(JSON.parseObject(JSON.toJSONString(rp)));
    }
}
