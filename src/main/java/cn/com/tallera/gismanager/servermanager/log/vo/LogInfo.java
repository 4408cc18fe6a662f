/*
 * Holds one application log line for easypoi export, with accessors from @Data satisfying
 * LogCommon.
 */
package cn.com.tallera.gismanager.servermanager.log.vo;

import cn.afterturn.easypoi.excel.annotation.Excel;
import lombok.Data;

@Data
public class LogInfo implements LogCommon {

    @Excel(name = "时间", orderNum = "1", width = 25)
    private String datetime;

    /**
     * Each replace entry pairs a shown label with a stored level value, joined by an underscore.
     */
    @Excel(name = "级别", orderNum = "2", replace = {"调试_DEBUG", "信息_INFO", "警告_WARN", "报错_ERROR"}, height = 12, width = 15)
    private String level;

    private String levelStr;

    @Excel(name = "模块", orderNum = "3", width = 15)
    private String channel;

    @Excel(name = "摘要", orderNum = "4", width = 80)
    private String message;

    @Excel(name = "traceid", orderNum = "5", width = 30)
    private String traceid;

}
