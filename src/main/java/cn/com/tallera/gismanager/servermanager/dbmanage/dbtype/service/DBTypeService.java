/*
 * Lists registered database types of a given SQL category and attaches to each the field names of
 * its matching data store model class. Type rows come from the table through the inherited
 * ServiceImpl `list`. A fixed switch maps a type id to a KqDataBaseEntity subclass, and reflection
 * then collects that class's field names.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.service;

import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.dao.DBTypeMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.dto.DBTypeDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.entity.DBTypeEntity;
import cn.com.tallera.gismanager.servermanager.model.datas.KqDataBaseAccess;
import cn.com.tallera.gismanager.servermanager.model.datas.KqDataBaseDm;
import cn.com.tallera.gismanager.servermanager.model.datas.KqDataBaseEntity;
import cn.com.tallera.gismanager.servermanager.model.datas.KqDataBaseGdb;
import cn.com.tallera.gismanager.servermanager.model.datas.KqDataBaseKingbaseES;
import cn.com.tallera.gismanager.servermanager.model.datas.KqDataBaseMongoDb;
import cn.com.tallera.gismanager.servermanager.model.datas.KqDataBaseMySql;
import cn.com.tallera.gismanager.servermanager.model.datas.KqDataBaseOracle;
import cn.com.tallera.gismanager.servermanager.model.datas.KqDataBasePostgreSql;
import cn.com.tallera.gismanager.servermanager.model.datas.KqDataBaseSpatialDB;
import cn.com.tallera.gismanager.servermanager.model.datas.KqDataBaseSqlServer;
import cn.hutool.core.collection.ListUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DBTypeService extends ServiceImpl<DBTypeMapper, DBTypeEntity> {

  @Autowired
  DBTypeMapper dbTypeMapper;

  /**
   * MyBatis-Plus turns the entity's non-null fields into equality conditions. If sqlType is null,
   * this filters on registerFlag = 1 only.
   */
  public List<DBTypeEntity> getBySqlType(Integer sqlType) {
    DBTypeEntity dict = new DBTypeEntity().setSqlType(sqlType).setRegisterFlag(1);
    return list(new QueryWrapper<>(dict));
  }

  /**
   * Returns null, not an empty list, when the id has no mapped class.
   */
  public List<String> getDataStoreField(int sqlType) {
    Class<?> clazz = getDataStore(sqlType);
    if (clazz == null) {
      return null;
    }
    Set<String> names = new HashSet<>();
    // getFields gives public fields, including inherited ones.
    Field[] parentField = clazz.getFields();
    if (parentField.length > 0) {
      for (Field field : parentField) {
        names.add(field.getName());
      }
    }
    // getDeclaredFields adds this class's own fields of any access but none inherited; the set
    // drops names found by both calls.
    Field[] fields = clazz.getDeclaredFields();
    if (fields.length > 0) {
      for (Field field : fields) {
        names.add(field.getName());
      }
    }
    // Order follows the HashSet, so callers should not rely on field order.
    return ListUtil.toList(names);
  }

  /**
   * Returns null when no registered type matches. Otherwise each DTO is a property copy of its
   * entity plus a field list.
   */
  public List<DBTypeDTO> getDataBaseDetail(Integer sqlType) {
    List<DBTypeEntity> dataBaseTypes = getBySqlType(sqlType);
    if (CollectionUtils.isEmpty(dataBaseTypes)) {
      return null;
    }
    List<DBTypeDTO> dtos = ListUtil.toList();
    for (DBTypeEntity type : dataBaseTypes) {
      DBTypeDTO dto = new DBTypeDTO();
      BeanUtils.copyProperties(type, dto);
      // The row id is used as the data store key, and a null id would throw here. Types with no
      // mapping get a null field list.
      dtos.add(dto.setFields(getDataStoreField(type.getId().intValue())));
    }
    return dtos;
  }

  /**
   * Several ids share a class: 1 and 5 both give SQL Server, and 14 and 17 both give KingbaseES.
   */
  private Class<? extends KqDataBaseEntity> getDataStore(int dbTypeId) {
    switch (dbTypeId) {
    case 1:
    case 5:
      return KqDataBaseSqlServer.class;
    case 4:
      return KqDataBaseOracle.class;
    case 6:
      return KqDataBaseAccess.class;
    case 10:
      return KqDataBasePostgreSql.class;
    case 12:
      return KqDataBaseDm.class;
    case 13:
      return KqDataBaseMySql.class;
    case 14:
    case 17:
      return KqDataBaseKingbaseES.class;
    case 16:
      return KqDataBaseSpatialDB.class;
    case 81:
      return KqDataBaseGdb.class;
    case 91:
      return KqDataBaseMongoDb.class;
    default:
      return null;
    }
  }
}
