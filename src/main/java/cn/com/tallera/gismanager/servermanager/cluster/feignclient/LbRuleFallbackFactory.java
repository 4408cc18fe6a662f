package cn.com.tallera.gismanager.servermanager.cluster.feignclient;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

@ConditionalOnClass({Feign.class, Hystrix.class})
@Component
class LbRuleFallbackFactory implements FallbackFactory<LbRuleFeignService> {
	
	@Override
	public LbRuleFeignService create(Throwable throwable) {
		// A KqException keeps its own code and message. Any other Throwable is wrapped with
		// BAD_REQUEST's code and the cause's message, so every fallback method reports that code
		// and message with null data.
		final KqException finalException = throwable instanceof KqException ? (KqException)throwable : new   KqException(KqRespCode.BAD_REQUEST.getCode(),throwable.getMessage());
		return new LbRuleFeignService() {

            @Override
            public KqRespEntity<Map<String, Object>> getCurrentLbRule() {
                return  KqRespEntity.makeResp(finalException.getCode(), finalException.getMessage(), null);
            }

            @Override
            public KqRespEntity<List<Map<String, Object>>> lbRuleList() {
            	return  KqRespEntity.makeResp(finalException.getCode(), finalException.getMessage(), null);
            }

            @Override
            public KqRespEntity<String> modifyLbRule(Integer ruleType) {
            	return  KqRespEntity.makeResp(finalException.getCode(), finalException.getMessage(), null);
            }
        };
	}
}
