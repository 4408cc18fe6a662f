/*
 * Carries a user-center reply: a numeric status, a title, a description and an untyped data
 * payload.
 */
package cn.com.tallera.common.dto;

import lombok.Data;

/**
 * 用户中心的响应.
 */
@Data
public class ResponseMessageDto {

    private int status;
    private String title;
    private String description;
    private Object data;

}
