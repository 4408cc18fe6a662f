/*
 * Supplies the response decoder for the user-center client.
 */
package cn.com.tallera.basic.upms;

import com.alibaba.fastjson.JSON;

import feign.Util;
import feign.codec.Decoder;

import org.springframework.context.annotation.Bean;

/**
 * 用户中心的应答以 fastjson 解码, 调用方把其中的对象当作 JSONObject 使用.
 */
public class UpmsFeignConfig {

    @Bean
    public Decoder upmsDecoder() {
        // A missing body gives null. Otherwise the whole body is read as UTF-8 text and parsed by
        // fastjson into the method's declared return type.
        return (response, type) -> response.body() == null ? null
                : JSON.parseObject(Util.toString(response.body().asReader(Util.UTF_8)), type);
    }

}
