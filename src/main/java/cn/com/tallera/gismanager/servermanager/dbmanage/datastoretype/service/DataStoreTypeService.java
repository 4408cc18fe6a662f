/*
 * Spring service exposing generic MyBatis-Plus CRUD for data store types through ServiceImpl,
 * which wires its own base mapper; it adds no methods beyond those ServiceImpl provides.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.datastoretype.service;

import cn.com.tallera.gismanager.servermanager.dbmanage.datastoretype.dao.DataStoreTypeMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.datastoretype.entity.DataStoreTypeEntity;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoreTypeService extends ServiceImpl<DataStoreTypeMapper, DataStoreTypeEntity>{
    @Autowired
    DataStoreTypeMapper dataStoreTypeMapper;
}
