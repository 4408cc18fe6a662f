/*
 * Customises the embedded Tomcat connector for encoded slashes.
 */
package cn.com.tallera.gismanager.servermanager.config;

import org.apache.tomcat.util.buf.EncodedSolidusHandling;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TomcatConfig {

    /**
     * 路径变量中编码的 "/" (%2F, 如 /third/service/getBigDataByProxyUrl/{proxyUrl} 中的代理地址) 原样交给 Spring MVC,
     * 由其解码到路径变量; Tomcat 默认以 400 拒绝.
     */
    @Bean
    public TomcatConnectorCustomizer encodedSlashPassThrough() {
        // This applies to the connector as a whole, so every path accepts %2F, not only the proxy
        // endpoint.
        return connector -> connector.setEncodedSolidusHandling(EncodedSolidusHandling.PASS_THROUGH.getValue());
    }

}
