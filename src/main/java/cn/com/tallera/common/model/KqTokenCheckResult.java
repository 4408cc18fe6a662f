package cn.com.tallera.common.model;

import lombok.Data;

@Data
public class KqTokenCheckResult {

    private boolean tokenValid;
    private String cloginName;
    private String cname;

}
