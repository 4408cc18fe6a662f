/*
 * Serves files from a "thumbs" directory beside the classpath root under the /thumbs/ URL prefix,
 * and pairs that with an ETag filter on the same prefix. The resource handler sets a zero max-age,
 * so browsers store the files but check back on each use. The filter then answers an unchanged
 * file with 304 instead of the full body.
 */
package cn.com.tallera.gismanager.servermanager.config;

import cn.com.tallera.common.util.CommonUtil;
import cn.hutool.core.io.FileUtil;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;
import org.springframework.web.filter.ShallowEtagHeaderFilter;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class BigDataThumbnailWebConfig implements WebMvcConfigurer {

    public static final String GIS_MANAGER_PATH = "/thumbs/";

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Level 1 takes one step up from the classpath root, e.g. a root of /app/target/classes/
        // gives /app/target, so the served folder sits outside the build output.
        String path = FileUtil.getParent(this.getClass().getResource("/").getFile(), 1);
        // The "**" pattern covers nested folders under /thumbs/, while the filter below uses the
        // single "*" servlet form for the same prefix.
        registry.addResourceHandler(GIS_MANAGER_PATH + "**")
                .addResourceLocations(CommonUtil.toNativePathWithHeader(path, GIS_MANAGER_PATH))
                .setCacheControl(CacheControl.maxAge(0, TimeUnit.SECONDS).cachePublic());
    }

    @Bean("bigDataThumbFilterRegistrationBean")
    public FilterRegistrationBean<ShallowEtagHeaderFilter> filterRegistrationBean() {
        // eTag 过滤器, 过滤 /thumbs/* 的请求, 利用浏览器缓存.
        ShallowEtagHeaderFilter eTagFilter = new ShallowEtagHeaderFilter();
        FilterRegistrationBean<ShallowEtagHeaderFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(eTagFilter);
        // Without this filter the zero max-age would force a full download on every request.
        registration.addUrlPatterns(GIS_MANAGER_PATH + "*");
        return registration;
    }

}
