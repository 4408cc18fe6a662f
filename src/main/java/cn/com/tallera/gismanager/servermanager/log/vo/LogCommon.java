package cn.com.tallera.gismanager.servermanager.log.vo;

/**
 * Shared by the log row types so the entry time can be read without knowing which type is at hand.
 */
public interface LogCommon {

    /**
     * @return the datetime of the log entry
     */
    String getDatetime();

}
