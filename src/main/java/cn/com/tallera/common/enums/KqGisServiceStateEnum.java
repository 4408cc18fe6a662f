/*
 * Pairs each service state with the string stored as its status and a numeric code: noState is 0,
 * running is 1 and stopped is 2, both exposed through plain getters.
 */
package cn.com.tallera.common.enums;

/**
 * 服务状态. status 为 service_info.service_status 的值, state 为其数字表示.
 */
public enum KqGisServiceStateEnum {

    NoState("noState", 0),
    Running("running", 1),
    Stopped("stopped", 2);

    private final String status;
    private final int state;

    KqGisServiceStateEnum(String status, int state) {
        this.status = status;
        this.state = state;
    }

    public String getStatus() {
        return status;
    }

    public int getState() {
        return state;
    }

}
