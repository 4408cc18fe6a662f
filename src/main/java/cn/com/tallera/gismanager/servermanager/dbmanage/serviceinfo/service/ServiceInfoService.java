/*
 * Reads and updates service records in the database and keeps their status consistent. Reads
 * through getBy(ServiceInfoParam) derive a status from the enabled flag and write it into both the
 * serviceStatus field and the "status" key of the property JSON, while updateServiceStatus asks
 * the GIS node for the live status instead. Several writers are synchronized, which serializes
 * them only within this bean instance.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dao.ServiceInfoMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoParam;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 服务表 服务实现类
 * </p>
 *
 */
@Service
public class ServiceInfoService extends ServiceImpl<ServiceInfoMapper, ServiceInfoEntity> {

    @Autowired
    ServiceInfoMapper serviceInfoMapper;

    @Autowired
    IGISService gisService;

    /**
     * A blank name leaves the name filter unset, so the query runs with only the parameter's
     * defaults.
     */
    public List<ServiceInfoEntity> getBy(String serviceName) {
        ServiceInfoParam param = new ServiceInfoParam();
        if (StrUtil.isNotBlank(serviceName)) {
            param.setServiceName(serviceName);
        }
        return getBy(param);
    }

    /**
     * Overwrites the property column of records with this name; the node_url condition is added
     * only for a non-blank nodeUrl, so a blank one updates the name on every node. Returns whether
     * the update reported success.
     */
    public synchronized boolean updateBy(String name, String nodeUrl, String property) {
        UpdateWrapper<ServiceInfoEntity> wrapper = new UpdateWrapper<>();
        wrapper.set("property", property);
        wrapper.eq("name", name);
        wrapper.eq(StrUtil.isNotBlank(nodeUrl), "node_url", nodeUrl);
        return this.update(wrapper);
    }

    /**
     * Returns the first record the filters match, or null when none do; which record comes first
     * depends on the mapped SQL's order.
     */
    public ServiceInfoEntity getBy(String serviceName, String nodeUrl) {
        ServiceInfoParam param = new ServiceInfoParam();
        if (StrUtil.isNotBlank(serviceName)) {
            param.setServiceName(serviceName);
        }
        if (StrUtil.isNotBlank(nodeUrl)) {
            param.setNodeUrl(ListUtil.toList(nodeUrl));
        }
        List<ServiceInfoEntity> list = this.getBy(param);
        return CollUtil.isEmpty(list) ? null : list.get(0);
    }

    /**
     * Mutates each returned entity: an enabled flag of null or true gives "running", false gives
     * "stopped". E.g. enabled=false with property {"a":1} yields property
     * {"a":1,"status":"stopped"}. Nothing is saved here, but a caller that passes the entity to
     * updateById, as updateServiceHits does, writes this too.
     */
    public List<ServiceInfoEntity> getBy(ServiceInfoParam param) {
        List<ServiceInfoEntity> services = serviceInfoMapper.getServices(param);

        return services.stream().map(s -> {
            boolean enabled = !Boolean.FALSE.equals(s.getEnabled());
            String status = enabled ? "running" : "stopped";
            JSONObject prop = JSONUtil.parseObj(s.getProperty()).set("status", status);
            return s.setServiceStatus(status).setProperty(prop.toString());
        }).collect(Collectors.toList());
    }

    /**
     * Pages through param.getPageInfo, then copies current and size into a page of converted
     * records; for an empty page the total is not copied and keeps the new Page's default.
     */
    public Page<BaseServiceInfo> query(ServiceInfoParam param) {
        Page<ServiceInfoEntity> entityPage = serviceInfoMapper.query(param.getPageInfo(), param);
        Page<BaseServiceInfo> page = new Page<>(entityPage.getCurrent(), entityPage.getSize());
        if (CollUtil.isEmpty(entityPage.getRecords())) {
            return page.setRecords(new ArrayList<>());
        }

        List<BaseServiceInfo> services = ServiceInfoEntity.convertTo(entityPage.getRecords());
        return page.setRecords(services).setTotal(entityPage.getTotal());
    }

    /**
     * Unlike getBy(String), the name is set even when blank, and the types are limited to dataflow
     * and geocoding.
     */
    public List<ServiceInfoEntity> getBigDataServiceBy(String serviceName) {
        ServiceInfoParam param = new ServiceInfoParam().setServiceName(serviceName);
        param.setServiceType(ListUtil.toList("dataflow", "geocoding"));
        return getBy(param);
    }

    public List<BaseServiceInfo> getKqServiceBy(ServiceInfoParam param) {
        return ServiceInfoEntity.convertTo(getBy(param));
    }

    /**
     * Forces authFilter to true on the caller's own param object before querying.
     */
    public List<ServiceInfoDTO> queryWithPermission(ServiceInfoParam param) {
        return serviceInfoMapper.queryWithPermission(param.setAuthFilter(true));
    }

    public Page<ServiceInfoDTO> queryPageWithPermission(ServiceInfoParam param) {
        return serviceInfoMapper.queryWithPermission(param.getPageInfo(), param.setAuthFilter(true));
    }

    /**
     * Each condition is added only for a non-blank value, so a blank nodeUrl removes the named
     * service from every node.
     */
    public synchronized boolean removeBy(String serviceName, String nodeUrl) {
        QueryWrapper<ServiceInfoEntity> wrapper = new QueryWrapper<>();
        wrapper.eq(StrUtil.isNotBlank(serviceName), "name", serviceName);
        wrapper.eq(StrUtil.isNotBlank(nodeUrl), "node_url", nodeUrl);
        return remove(wrapper);
    }

    public long count(String serviceName, List<String> nodeUrls) {
        QueryWrapper<ServiceInfoEntity> wrapper = new QueryWrapper<>();
        return this.count(wrapper.eq("name", serviceName)
                .in("node_url", nodeUrls));
    }

    /**
     * Selects only the node_url column, so the returned entities carry just that field; each
     * filter is skipped when its argument is blank or empty.
     */
    public List<String> getNodeUrlBy(String serviceName, String status, String folderName, List<String> nodeUrls) {
        QueryWrapper<ServiceInfoEntity> wrapper = new QueryWrapper<>();
        wrapper.select("node_url");
        wrapper.eq(StrUtil.isNotBlank(serviceName), "name", serviceName);
        wrapper.eq(StrUtil.isNotBlank(status), "service_status", status);
        // 按文件夹名称子查询文件夹 id，名称以参数绑定
        wrapper.apply(StrUtil.isNotBlank(folderName), "folder_id = (select id from service_folder WHERE name = {0})", folderName);
        wrapper.in(CollUtil.isNotEmpty(nodeUrls), "node_url", nodeUrls);
        List<ServiceInfoEntity> entities = serviceInfoMapper.selectList(wrapper);
        if (entities == null) {
            return ListUtil.toList();
        }
        return entities.stream().map(ServiceInfoEntity::getNodeUrl).collect(Collectors.toList());
    }

    public boolean updateServiceStatus(String serviceName, String host, Integer port) {
        Assert.notEmpty(serviceName, host, port);
        String nodeUrl = String.format("http://%s:%d", host, port);

        QueryWrapper<ServiceInfoEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("name", serviceName).eq("node_url", nodeUrl);

        List<ServiceInfoEntity> list = serviceInfoMapper.selectList(queryWrapper);
        if (CollUtil.isEmpty(list)) {
            return false;
        }

        KqGisServiceRespEntity<BaseServiceInfo> response = CommonUtil.call(() ->
                gisService.getByName(serviceName, CommonUtil.getGISServerUri(nodeUrl)));
        BaseServiceInfo nodeInfo = response.getResult();
        ServiceInfoEntity serviceInfo = list.get(0);
        String serviceStatus = nodeInfo.getStatus();
        if ("starting".equals(serviceStatus) || "running".equals(serviceStatus)) {
            serviceStatus = "running";
        } else {
            serviceStatus = "stopped";
        }
        JSONObject jsonObject = JSONUtil.parseObj(serviceInfo.getProperty()).set("status", serviceStatus);
        serviceInfo.setServiceStatus(serviceStatus).setProperty(JSON.toJSONString(jsonObject));
        serviceInfoMapper.updateById(serviceInfo);

        return true;
    }

    @Transactional(rollbackFor = Exception.class)
    public synchronized Integer updateServiceHits(String serviceName) {
        // Looks up by name only, so with records on several nodes the first match is the one
        // counted; a missing record gives 0.
        ServiceInfoEntity service = this.getBy(serviceName, null);
        if (service == null) {
            return 0;
        }
        try {
            // Hits are incremented on the entity before saving, so the returned value includes the
            // increment even when the update throws and the error is ignored.
            this.updateById(service.setHits(service.getHits() + 1));
        } catch (Exception e) {
            // ignore
        }
        return service.getHits();
    }
}
