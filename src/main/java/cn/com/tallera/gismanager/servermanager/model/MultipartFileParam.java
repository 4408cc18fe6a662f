/*
 * Holds the details of one chunked file upload: file identity, where it came from, when it ran,
 * where its chunks and final copy live, and how it was split. Lombok generates every accessor
 * except the fileName setter, which also fills in fileType.
 */
package cn.com.tallera.gismanager.servermanager.model;

import lombok.Data;
import org.apache.commons.io.FilenameUtils;

@Data
public class MultipartFileParam {
    /**
     * 文件名
     */
    private String fileName;
    /**
     * 文件大小
     */
    private long fileSize;
    /**
     * 文件类型
     */
    private String fileType;
    /**
     * 上传IP
     */
    private String uploadIp;
    /**
     * 上传开始时间
     */
    private String uploadStartTime;
    /**
     * 上传结束时间
     */
    private String uploadEndTime;
    /**
     * 文件分片临时目录
     */
    private String tempDir;
    /**
     * 文件分片临时文件
     */
    private String tempPath;
    /**
     * fastdfs云端存储文件
     */
    private String fastdfsPath;
    /**
     * 任务 ID
     */
    private String taskId;
    /**
     * 分片大小
     */
    private long chunkSize;
    /**
     * 分片总数
     */
    private int chunkTotal;
    /**
     * 文件编码
     */
    private String fileCode;
    /**
     * 业务类型
     */
    private String businessType;

    /**
     * Replaces the Lombok setter so that fileType always follows the latest name: "map.tar.gz"
     * gives "gz", and a name with no dot gives "". A later setFileType call overrides this until
     * setFileName runs again.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        // 取得文件后缀
        this.fileType = FilenameUtils.getExtension(fileName);
    }
}
