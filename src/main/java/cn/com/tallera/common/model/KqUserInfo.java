/*
 * User identity holder with a numeric cid, a login name and a display name.
 */
package cn.com.tallera.common.model;

import lombok.Data;

@Data
public class KqUserInfo {

    private Integer cid;
    private String cloginName;
    private String cname;

}
