package cn.com.tallera.common.util;

import cn.hutool.core.io.FileUtil;

public class CommonUtil {

    /**
     * 目录 dir 下的子目录 subDir, 作为 "file:" 开头的资源位置, 以 "/" 结尾.
     */
    public static String toNativePathWithHeader(String dir, String subDir) {
        return "file:" + FileUtil.normalize(dir + "/" + subDir + "/");
    }

}
