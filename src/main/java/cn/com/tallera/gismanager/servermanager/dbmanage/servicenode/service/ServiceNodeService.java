/*
 * Looks up GIS server nodes stored in the database and narrows them to the ones whose URLs appear
 * in consulService.getGisServices(true). getByUrls turns URLs into node ids by hashing, and the
 * other lookups build on it to return online nodes, their URLs or their aliases. getBy instead
 * matches nodes on the name column.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service;

import cn.com.tallera.common.service.ConsulService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.dao.ServiceNodeMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.entity.ServiceNodeEntity;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServiceNodeService extends ServiceImpl<ServiceNodeMapper, ServiceNodeEntity> {

    @Autowired
    ConsulService consulService;

    @Autowired
    ServiceNodeMapper serviceNodeMapper;

    public List<ServiceNodeEntity> getBy(List<String> names) {
        QueryWrapper<ServiceNodeEntity> wrapper = new QueryWrapper<>();
        return list(wrapper.in("name", names));
    }

    public List<String> getUrlWithOnline(List<String> aliases) {
        // With no aliases the online URL list is returned directly, with no database lookup.
        if (CollUtil.isEmpty(aliases)) {
            return consulService.getGisServices(true);
        }

        List<ServiceNodeEntity> onlineServerNodes = getWithOnline(aliases);
        return onlineServerNodes.stream().map(ServiceNodeEntity::toUrl).collect(Collectors.toList());
    }

    public List<ServiceNodeEntity> getWithOnline(List<String> aliases) {
        List<String> allOnlineNodeUrls = consulService.getGisServices(true);
        List<ServiceNodeEntity> onlineServerNodes = getByUrls(allOnlineNodeUrls);
        // Null or empty aliases mean no filter: every stored node whose URL is online is returned.
        if (CollectionUtil.isEmpty(aliases)) {
            return onlineServerNodes;
        }

        return onlineServerNodes.stream()
           .filter(node->aliases.contains(node.getAlias()))
           .collect(Collectors.toList());
    }

    public List<String> getAliasBy(List<String> urls) {
        List<String> allOnlineNodeUrls = consulService.getGisServices(true);
        // Only URLs both online and requested are looked up, and the aliases come back in database
        // order rather than the order of urls.
        Collection<String> targetNodeUrls = CollectionUtil.intersection(allOnlineNodeUrls, urls);

        List<ServiceNodeEntity> onlineServerNodes = getByUrls(targetNodeUrls);
        return onlineServerNodes.stream().map(ServiceNodeEntity::getAlias).collect(Collectors.toList());
    }

    /**
     * Ids are the decimal String form of each URL's hashCode, so "a" becomes "97"; an empty
     * collection returns an empty list without querying the mapper.
     */
    public List<ServiceNodeEntity> getByUrls(Collection<String> urls) {
        // node ids are the hash codes of their urls
        List<String> ids = urls.stream()
                              .map(it -> String.valueOf(it.hashCode()))
                              .collect(Collectors.toList());
        if (ids.isEmpty()) {
            return ListUtil.list(false);
        }

        QueryWrapper<ServiceNodeEntity> wrapper = new QueryWrapper<>();
        return serviceNodeMapper.selectList(wrapper.in("id", ids));
    }
}
