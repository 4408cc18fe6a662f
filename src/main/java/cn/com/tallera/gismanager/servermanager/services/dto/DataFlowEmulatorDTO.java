/*
 * Holds the settings for a data flow emulator as nested mutable objects, each with built-in
 * defaults, serialized to JSON through fastjson. The outer object owns one Emulator, which owns
 * one file-record settings object and one memory-record settings object. Every object is created
 * by field initializers, so a bare no-arg instance already yields a complete default tree.
 */
package cn.com.tallera.gismanager.servermanager.services.dto;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiModel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel(description = "大数据流服务模拟数据")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DataFlowEmulatorDTO {
    /**
     * Emulator and its nested classes are inner (non-static) classes, so each instance is created
     * from an enclosing instance, as the field initializers do.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public class Emulator {
        @Data
        @AllArgsConstructor
        @NoArgsConstructor
        public class FileRecord{
            String path;
            boolean loop = true;
        }
        @Data
        @AllArgsConstructor
        @NoArgsConstructor
        public class MemoryRecord{
            int oidLength = 100;
        }
        FileRecord filerecord = new FileRecord();
        MemoryRecord memoryrecord = new MemoryRecord();
        /**
         * The default type "file" pairs with filerecord, whose loop flag defaults to true.
         */
        String type = "file";
        int batchNum = 100;
    }
    Emulator emulator = new Emulator();
    int interval = 1000;

    /**
     * Builds a default instance, sets only the file path, and prints the resulting JSON, showing
     * the default values alongside that path.
     */
    public static void main(String[] args) {
        DataFlowEmulatorDTO emulatorDto = new DataFlowEmulatorDTO();
        emulatorDto.getEmulator().getFilerecord().setPath("E:/xxx/xxx/xxx/111");
        System.out.println(JSONObject.toJSONString(emulatorDto));
    }
}
