/*
 * Boot entry point that starts the Spring context. It scans components and Feign clients under
 * cn.com.tallera, registers mappers in dao packages under dbmanage, enables scheduled tasks, and
 * imports SpringUtil so that static helpers such as CommonUtil can reach beans and properties.
 */
package cn.com.tallera.gismanager;

import cn.hutool.extra.spring.SpringUtil;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@Import(SpringUtil.class)
@EnableFeignClients(basePackages = "cn.com.tallera")
@MapperScan("cn.com.tallera.gismanager.servermanager.dbmanage.**.dao")
@SpringBootApplication(scanBasePackages = "cn.com.tallera")
public class GisManagerApplication {

    public static void main(String[] args) {
        SpringApplication.run(GisManagerApplication.class, args);
    }

}
