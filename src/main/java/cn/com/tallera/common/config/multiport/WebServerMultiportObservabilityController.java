/*
 * Reports the ports the running web server listens on, read from the embedded server through the
 * application context.
 */
package cn.com.tallera.common.config.multiport;

import cn.com.tallera.common.model.KqRespEntity;

import java.util.Arrays;

import org.apache.catalina.connector.Connector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 查看本机 Web 服务实际监听的端口 (主端口及另加的连接器的端口).
 */
@Component
public class WebServerMultiportObservabilityController {

    @Autowired
    ApplicationContext applicationContext;

    /**
     * 应答的 data 为 UpdatePorts; 没有运行中的 Web 服务时 (如 MockMvc 测试) 端口为空.
     */
    public KqRespEntity<UpdatePorts> listPorts() {
        UpdatePorts ports = new UpdatePorts();
        // Starts as an empty array, so innerPorts is never null, even when no server is found.
        ports.setInnerPorts(new Integer[0]);
        // Only a web server application context has an embedded server to ask.
        if (applicationContext instanceof WebServerApplicationContext) {
            WebServer webServer = ((WebServerApplicationContext) applicationContext).getWebServer();
            if (webServer instanceof TomcatWebServer) {
                Connector[] connectors = ((TomcatWebServer) webServer).getTomcat().getService().findConnectors();
                // Reads every Tomcat connector, including added ones. Connectors that are not
                // bound report zero or a negative port and are dropped.
                ports.setInnerPorts(Arrays.stream(connectors).map(Connector::getLocalPort).filter(port -> port > 0).toArray(Integer[]::new));
            } else if (webServer != null && webServer.getPort() > 0) {
                ports.setInnerPorts(new Integer[]{webServer.getPort()});
            }
        }
        return KqRespEntity.success(ports);
    }

}
