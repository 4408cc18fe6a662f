package cn.com.tallera.common.constant;

public class GlobalConstants {

    /**
     * 用户 token 在请求头或参数中的名字.
     */
    public static final String PARAM_TOKEN = "ua_token";

}
