/*
 * Root folder: a KqFolder whose children are the user folders beneath it.
 */
package cn.com.tallera.common.model.kqgis;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 根目录 {root}, 用户文件夹为其 children
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class KqRootFolder extends KqFolder {

    private List<KqFolder> children;

}
