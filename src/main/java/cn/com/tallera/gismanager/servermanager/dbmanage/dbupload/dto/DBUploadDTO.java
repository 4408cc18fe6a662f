/*
 * Upload record extended with a search keyword for list queries.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.dto;

import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.entity.DBUploadEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * equals and hashCode ignore the inherited columns and compare only search.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class DBUploadDTO extends DBUploadEntity {
    /**
     * 搜索关键字
     */
    private String search;
}
