package cn.com.tallera.common.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import java.io.File;
import java.io.InputStream;

public class FileUtils {

    /**
     * 文件名的后缀, 不带点 ("a.zip" 为 "zip"); 没有后缀时为空串.
     */
    public static String getSuffix(String fileName) {
        return FileUtil.getSuffix(fileName);
    }

    /**
     * 流的内容 (UTF-8) 读为字符串, 读完关闭流.
     */
    public static String convertStreamToString(InputStream inputStream) {
        return IoUtil.readUtf8(inputStream);
    }

    /**
     * 流写入文件 (覆盖, 上级目录不存在时创建), 写完关闭流.
     */
    public static File inputstreamToFile(InputStream inputStream, File file) {
        return FileUtil.writeFromStream(inputStream, file);
    }

    /**
     * 字符串以 UTF-8 写入文件 (覆盖).
     */
    public static File string2File(String content, String path) {
        return FileUtil.writeUtf8String(content, path);
    }

}
