/*
 * Looks up text by key in the i18n/messages bundle for the current request locale.
 */
package cn.com.tallera.common.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 按当前请求的语言取 i18n/messages 中的文字; 没有时返回 key 本身.
 */
public class TranslateUtil {

    public static String getMsg(String key) {
        try {
            return ResourceBundle.getBundle("i18n/messages", LocaleContextHolder.getLocale()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

}
