/*
 * MultipartFile backed by an in-memory byte array, filled either by copying an upload or by
 * reading a file from disk. Every read method works from that array, so the content can be read
 * any number of times, and from several threads, without consuming a stream.
 */
package cn.com.tallera.common.model;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 内容保存在内存中的 MultipartFile, 可被多个线程重复读取 (发往多个节点).
 */
public class BytesMultipartFile implements MultipartFile {

    private final String name;
    private final String originalFilename;
    private final String contentType;
    private final byte[] content;

    /**
     * 复制上传文件的名称、类型和内容.
     */
    public BytesMultipartFile(MultipartFile file) throws IOException {
        this.name = file.getName();
        this.originalFilename = file.getOriginalFilename();
        this.contentType = file.getContentType();
        // The whole upload is read into memory at once; an IOException here propagates out of the
        // constructor.
        this.content = file.getBytes();
    }

    /**
     * 读取 path 处的文件, 原始文件名取该文件的名称. path 为 null 时是一个空文件 (非地图服务没有配置文件).
     */
    public BytesMultipartFile(String name, String path) {
        this.name = name;
        if (path == null) {
            // A null path gives an empty original filename, no content type and zero bytes, so
            // isEmpty returns true.
            this.originalFilename = "";
            this.contentType = null;
            this.content = new byte[0];
            return;
        }
        File file = new File(path);
        this.originalFilename = file.getName();
        // The type is guessed from the file extension alone; an unknown extension leaves it null.
        this.contentType = MediaTypeFactory.getMediaType(file.getName()).map(MediaType::toString).orElse(null);
        try {
            this.content = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // Wrapped as unchecked because this constructor declares no checked exceptions.
            throw new UncheckedIOException("read file failed: " + path, e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOriginalFilename() {
        return originalFilename;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public boolean isEmpty() {
        return content.length == 0;
    }

    @Override
    public long getSize() {
        return content.length;
    }

    @Override
    public byte[] getBytes() {
        // Returns a copy, so a caller that edits the array cannot change the content other readers
        // see.
        return content.clone();
    }

    @Override
    public InputStream getInputStream() {
        // Each call returns a new stream that starts at byte 0.
        return new ByteArrayInputStream(content);
    }

    @Override
    public void transferTo(File dest) throws IOException {
        // Writes the whole array; Files.write creates dest or truncates an existing file.
        Files.write(dest.toPath(), content);
    }

}
