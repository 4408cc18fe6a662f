/*
 * Extends ResourcePermissionEntity with extra transfer fields, with accessors generated by Lombok.
 * Setters return this so calls can be chained. Because callSuper is false, equals and hashCode
 * compare only the fields declared here and ignore the inherited entity fields.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.dto;

import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.entity.ResourcePermissionEntity;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@ToString
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class ResourcePermissionDTO extends ResourcePermissionEntity {
    private String permissionJson;
    private String cloginName;
    private String cname;
    private String cid;
    private String cmobilePhone;
    private String resourceIds;
    private Map<String, Object> permissionDetails;
}
