/*
 * Database type returned with the names of its connection form fields.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.dto;

import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.entity.DBTypeEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Because callSuper is false, equals compares only fields, so two DTOs with equal lists but
 * different ids are equal.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class DBTypeDTO extends DBTypeEntity {
    /**
     * 连接表单字段名
     */
    private List<String> fields;
}
