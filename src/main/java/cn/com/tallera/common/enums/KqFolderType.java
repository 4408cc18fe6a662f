/*
 * Names the three kinds of service folder, and each constant's desc is the same text as its
 * constant name, returned unchanged by getDesc.
 */
package cn.com.tallera.common.enums;

/**
 * 服务文件夹类型, desc 为 service_folder.folder_type 的值
 */
public enum KqFolderType {

    UserServiceFolder("UserServiceFolder"),
    CommonServiceFolder("CommonServiceFolder"),
    BigDataServiceFolder("BigDataServiceFolder");

    private final String desc;

    KqFolderType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

}
