/*
 * Wraps the injected UPMS service to look up people by id, login name or token, check root status
 * and token validity, and log in. Most methods reject a blank or literal "null" token up front.
 * They then add the client IP from the current request's thread-local data, call UPMS with a
 * parameter map, and copy the returned map into a ResponseMessageDto, so only a success status
 * yields data. The annotated methods are cached under one shared prefix with a ttl of 300, and any
 * key that involves a token uses the token's MD5 rather than its raw value.
 */
package cn.com.tallera.gismanager.servermanager.security.service;

import cn.com.tallera.basic.upms.IUpmsService;
import cn.com.tallera.common.cache.anno.KqExpCacheable;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.dto.ResponseMessageDto;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserCenterServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(UserCenterServiceImpl.class);

    @Autowired
    IUpmsService upmsService;

    /**
     * 根据cid查找用户信息
     * 使用 @KqExpCacheable 注解，支持自动缓存管理
     */
    @KqExpCacheable(prefix = "kanq::servermanager::upmsperson", key = "'cid-' + #cid", ttl = "300")
    public com.alibaba.fastjson.JSONObject getByCid(String cid, String uaToken) {

        // The literal string "null" counts as a missing token, compared case-insensitively, and
        // this check runs before any IP lookup or remote call. The cache key for this method is
        // built from cid alone.
        if (StrUtil.isBlank(uaToken) || "null".equalsIgnoreCase(uaToken)) {
            return null;
        }
        Map<String, Object> params = MapUtil.of("cid",cid);
        params.put(GlobalConstants.PARAM_TOKEN, uaToken);
        // Reads the caller's IP from thread-local request data, so this relies on that data having
        // been set on the current thread for this request.
        String cip = RequestDataThreadLocalUtil.get().getCip();
        params.put("cip",cip);
            log.info("cip1===" + cip);
        Map<String, Object> personnel = upmsService.getPersonnelById(params);
        // Keys are matched case-insensitively when copying into the DTO, and the third argument
        // tells hutool to ignore copy errors.
        ResponseMessageDto resp = BeanUtil.toBeanIgnoreCase(personnel, ResponseMessageDto.class, true);
        if (resp == null) {
            return null;
        }
        // Any status other than success yields null rather than an error.
        if (resp.getStatus() == KqRespCode.SUCCESS.getCode()) {
            Map<String, Object> userMap = (Map<String, Object>) resp.getData();
            // Only the personnelEntity entry of the data map is returned, and it must already be a
            // fastjson JSONObject for the cast to succeed.
            return ((JSONObject) userMap.get("personnelEntity"));
        }
        return null;
    }

    /**
     * 根据用户名查找用户信息
     * 使用 @KqExpCacheable 注解，key 包含 uaToken 的 hash 值，确保不同 token 有不同的缓存
     */
    @KqExpCacheable(prefix = "kanq::servermanager::upmsperson",
                    key = "'uaToken-' + (#uaToken == null ? 'NONE' : T(cn.hutool.crypto.SecureUtil).md5(#uaToken)) + '-' + #loginName",
                    ttl = "300")
    public com.alibaba.fastjson.JSONObject getByLoginName(String loginName, String uaToken) {
        // The cache key combines the token's MD5 with the login name, so the same name looked up
        // under different tokens is cached separately.
        if (StrUtil.isBlank(uaToken) || "null".equalsIgnoreCase(uaToken)) {
            return null;
        }
        String cip = RequestDataThreadLocalUtil.get().getCip();
        Map<String, Object> params = MapUtil.newHashMap();
        params.put("search",loginName);
        // Scopes the search to the tenant code taken from the current request's thread-local data.
        params.put("key_current_tenant_code", RequestDataThreadLocalUtil.get().getTenantCode());
        params.put(GlobalConstants.PARAM_TOKEN, uaToken);
        params.put("cip",cip);
            log.info("cip3===" + cip);
        Map<String, Object> user = upmsService.getUserList(params);
        ResponseMessageDto resp = BeanUtil.toBeanIgnoreCase(user, ResponseMessageDto.class, true);
        if (resp != null && resp.getStatus() == KqRespCode.SUCCESS.getCode()) {
            Map<String, Object> userMap = (Map<String, Object>) resp.getData();
            // total must be an Integer in the response, and records is read only when total is
            // positive.
            int totalCount = (Integer) userMap.get("total");
            if (totalCount > 0) {
                JSONArray records = (JSONArray) userMap.get("records");
                for (int i = 0; i < records.size(); ++i) {
                    JSONObject obj = records.getJSONObject(i);
                    // Search results are filtered again here: only a record whose cloginName
                    // equals loginName exactly, case-sensitively, is used, and the first match
                    // wins.
                    if (obj.getString("cloginName").equals(loginName)) {
                        // Builds a reduced object with only name, login name and numeric cid;
                        // fastjson's getIntValue gives 0 when cid is absent.
                        JSONObject result = new JSONObject();
                        result.put("cname", obj.getString("cname"));
                        result.put("cloginName", loginName);
                        result.put("cid", obj.getIntValue("cid"));
                        return result;
                    }
                }
            }
        }
        return null;
    }


    /**
     * 判断是否 为内置超级管理员
     */
    @KqExpCacheable(prefix = "kanq::servermanager::upmsperson",
                    key = "'uaToken-' + (#uaToken == null ? 'NONE' : T(cn.hutool.crypto.SecureUtil).md5(#uaToken)) + '-isRoot'",
                    ttl = "300")
    public boolean isRootUser(String uaToken, String tenantCode) {
        // Cached per token MD5 with an '-isRoot' suffix. tenantCode is passed through to UPMS but
        // is not part of the key, and this overload makes no blank-token check.
        return upmsService.isRootUser(uaToken, tenantCode);
    }

    /**
     * 根据 token 获取用户信息
     * 使用 @KqExpCacheable 注解，key 包含 uaToken 的 hash 值
     */
    @KqExpCacheable(prefix = "kanq::servermanager::upmsperson",
                    key = "'uaToken-' + (#uaToken == null ? 'NONE' : T(cn.hutool.crypto.SecureUtil).md5(#uaToken))",
                    ttl = "300")
    public com.alibaba.fastjson.JSONObject getByToken(String uaToken) {
        // Delegates the remote call to getUserInfoByToken, then re-parses the personnelEntity
        // entry's toString output as JSON, so that string form must be valid JSON.
        Map<String, Object> userMap = getUserInfoByToken(uaToken);
        if (userMap == null) {
            return null;
        }
        return JSONObject.parseObject(userMap.get("personnelEntity").toString());
    }

    /**
     * Returns the whole data map of the all-info response, or null for an unusable token or a
     * non-success status.
     */
    private Map<String, Object> getUserInfoByToken(String uaToken) {
        if (StrUtil.isBlank(uaToken) || "null".equalsIgnoreCase(uaToken)) {
            return null;
        }
        String cip = RequestDataThreadLocalUtil.get().getCip();

        if (StrUtil.isEmpty(uaToken)) {
            return null;
        }
        Map<String, Object> params = MapUtil.newHashMap();
        params.put(GlobalConstants.PARAM_TOKEN, uaToken);
        params.put("cip",cip);
            log.info("cip2===" + cip);
        Map<String, Object> personnel = upmsService.getAllInfoByPersonnelId(params);
        ResponseMessageDto resp = BeanUtil.toBeanIgnoreCase(personnel, ResponseMessageDto.class, true);
        if (resp.getStatus() != KqRespCode.SUCCESS.getCode()) {
            return null;
        }
        return (Map<String, Object>) resp.getData();
    }


    /**
     * 判断是否 为内置超级管理员
     */
    public boolean isRootUser(String uaToken) {
        // Uncached single-argument variant: a blank or literal "null" token is answered false
        // locally, without calling UPMS.
        if(StrUtil.isBlank(uaToken) || "null".equalsIgnoreCase(uaToken)) {
            return false;
        }
        return upmsService.isRootUser(uaToken);
    }

    /**
     * 判断token是否有效
     * 使用 @KqExpCacheable 注解，key 包含 uaToken 的 hash 值
     */
    @KqExpCacheable(prefix = "kanq::servermanager::upmsperson",
                    key = "'uaToken-' + (#uaToken == null ? 'NONE' : T(cn.hutool.crypto.SecureUtil).md5(#uaToken)) + '-isTokenValid'",
                    ttl = "300")
    public boolean isTokenValid(String uaToken) {
        // Cached per token MD5 with an '-isTokenValid' suffix. It returns false only for an
        // unusable token or a missing response.
        if(StrUtil.isBlank(uaToken) || "null".equalsIgnoreCase(uaToken)) {
            return false;
        }
        String cip = RequestDataThreadLocalUtil.get().getCip();

        Map<String, Object> params = MapUtil.newHashMap();
        params.put(GlobalConstants.PARAM_TOKEN, uaToken);
        params.put("cip",cip);
            log.info("cip4===" + cip);
        Map<String, Object> authorize = upmsService.authorize(params);
        ResponseMessageDto resp = BeanUtil.toBeanIgnoreCase(authorize, ResponseMessageDto.class, true);
        if (resp == null) {
            return false;
        }
        if (resp.getStatus() == KqRespCode.SUCCESS.getCode()) {
            return true;
        } else {
            // A non-success authorize status is thrown as a KqException carrying the UPMS status
            // and title, not returned as false, so callers see rejections as exceptions.
            throw new KqException(resp.getStatus(), resp.getTitle()).fillInStackTrace(false);
        }
    }

    public Map<String,Object> login(String userName, String userPwd){
        // Login is not cached and always identifies the client as serverManager; the raw UPMS
        // response map is returned as it came back.
        return upmsService.login(new IUpmsService.LoginData().setUsername(userName).setPassword(userPwd).setCclientCode("serverManager"));
    }

}
