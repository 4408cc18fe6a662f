/*
 * MyBatis mapper declaring two parameterless statements for service folder table changes.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.init.dao;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TableMapper {
  void addServiceFolderAliasEn();

  void addServiceFolderFolderType();
}
