package cn.com.tallera.common.util;

import cn.hutool.core.io.FileUtil;

import org.springframework.context.i18n.LocaleContextHolder;

public class CommonUtil {

    /**
     * 当前请求的语言是否为中文 (没有 Accept-Language 时取 spring.web.locale).
     */
    public static boolean isChinese() {
        return "zh".equals(LocaleContextHolder.getLocale().getLanguage());
    }

    /**
     * 目录 dir 下的子目录 subDir, 作为 "file:" 开头的资源位置, 以 "/" 结尾.
     */
    public static String toNativePathWithHeader(String dir, String subDir) {
        return "file:" + FileUtil.normalize(dir + "/" + subDir + "/");
    }

}
