/*
 * MyBatis-Plus mapper for TpServiceInfoEntity rows, used by TpServiceInfoService through the
 * inherited BaseMapper methods.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.entity.TpServiceInfoEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface TpServiceInfoMapper extends BaseMapper<TpServiceInfoEntity> {
}
