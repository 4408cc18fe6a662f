/*
 * Spring AOP advice that runs before any method marked with LoginCheck and requires a user token
 * for the current HTTP request. The token comes from a request parameter, or failing that from the
 * per-thread request data, and is passed to the user-center service for validation. A missing
 * request or a missing token raises a KqException, which stops the annotated method from running.
 */
package cn.com.tallera.gismanager.servermanager.aspect;

import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.util.StrUtil;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class LoginCheckAspect {
    
    @Autowired
    UserCenterServiceImpl userCenterService;

    @Pointcut("@annotation(cn.com.tallera.gismanager.servermanager.aspect.LoginCheck)")
	public void annotationPointCut() {}

	@Before(value = "annotationPointCut()")
	public void loginCheck() {
		// This is null when the advised method runs outside a servlet request thread, so there is
		// no request to read a token from.
		ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (servletRequestAttributes == null) {
			throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无法在切面中获取有效请求！");
		}
		
		HttpServletRequest request = servletRequestAttributes.getRequest();
		// The token is read as a query or form parameter here, while RootUserCheckAspect reads a
		// header with the same key.
		String uaToken = request.getParameter(GlobalConstants.PARAM_TOKEN);
		if (StrUtil.isEmpty(uaToken)) {
			// Falls back to the token kept in thread-local request data; an empty string counts as
			// missing, just like null.
			uaToken = RequestDataThreadLocalUtil.get().getUaToken();
		}
		if (StrUtil.isEmpty(uaToken)) {
			throw new KqException(KqRespCode.UA_TOKEN_EMPTY);
		}
		// Whether the token is valid is decided by the user-center service.
		userCenterService.isTokenValid(uaToken);
	}
}
