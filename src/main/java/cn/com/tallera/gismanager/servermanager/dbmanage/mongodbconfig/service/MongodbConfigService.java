/*
 * Stores and looks up one MongoDB connection configuration per server name on top of
 * MyBatis-Plus's generic service. save first calls getByServiceName, reuses the row it finds or
 * starts a new one, copies every argument onto it and hands it to saveOrUpdate, so a repeated save
 * for the same name updates that row instead of adding another.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.mongodbconfig.service;

import cn.com.tallera.gismanager.servermanager.dbmanage.mongodbconfig.dao.MongodbConfigMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.mongodbconfig.entity.MongodbConfigEntity;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MongodbConfigService extends ServiceImpl<MongodbConfigMapper, MongodbConfigEntity>{
    
    @Autowired
    MongodbConfigMapper mongodbConfigMapper;

    public MongodbConfigEntity getByServiceName(String serviceName) {
        QueryWrapper<MongodbConfigEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("server_name", serviceName);
        // selectOne expects at most one row, so several rows sharing a server_name make this
        // lookup throw rather than pick one.
        return mongodbConfigMapper.selectOne(queryWrapper);
    }
    
    /**
     * 保存、更新配置信息 
     * @param storeType
     * @param serverName
     * @param uri
     * @param authDb
     * @param dbName
     * @param username
     * @param password
     * @return
     */
    public boolean save(String storeType, String serverName, String uri, String authDb, String dbName, String username, String password) {

        // Reusing the found entity keeps its id, which is what lets saveOrUpdate update the
        // existing row instead of inserting a duplicate.
        MongodbConfigEntity config = getByServiceName(serverName);

        if(config == null) {
            config = new MongodbConfigEntity();
        }

        config.setServerName(serverName)
                .setStoreType(storeType);

        config.setUri(uri).setAuthDb(authDb)
                .setDbName(dbName);
        config.setUsername(username).setPassword(password);
        // saveOrUpdate inserts when the entity has no id, which is the case when it was created
        // fresh above, and updates by id otherwise.
        return saveOrUpdate(config);
    }
}
