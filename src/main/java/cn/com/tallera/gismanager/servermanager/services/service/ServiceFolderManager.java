/*
 * Manages service folders across a cluster of GIS server nodes, keeping each node's folders and
 * the database records that link folder names to node URLs in step. Reads take the user folders
 * held on online nodes, de-duplicate them by name, and hang them under the {root} entry of the
 * database folder list. Create, delete and modify send one remote call per node on async tasks and
 * wait on a CountDownLatch sized to the node count. Each node's response goes into a
 * ConcurrentHashMap keyed by node URL and is returned with the node list in a ClusterResponse. The
 * database is written per node after its call for create and delete, and once after all calls for
 * modify.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.basic.gisservice.IFolderService;
import cn.com.tallera.common.enums.KqFolderType;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.hystrix.KqRunnableWrapper;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.kqgis.KqBaseService;
import cn.com.tallera.common.model.kqgis.KqFolder;
import cn.com.tallera.common.model.kqgis.KqRootFolder;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.entity.ServiceFolderEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.service.ServiceFolderService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.service.ServiceTypeService;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import lombok.SneakyThrows;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 文件夹管理操作类
 */

@Component
public class ServiceFolderManager {

    /**
     * Remote client used to list, add, update and delete folders on a given node URI.
     */
    @Autowired
    IFolderService folderService;

    @Autowired
    ServiceTypeService serviceTypeService;

    /**
     * Supplies the URLs of online nodes, which are the default target set and the filter for
     * folder reads.
     */
    @Autowired
    ServiceNodeService serviceNodeService;

    /**
     * Database rows linking folder names to node URLs; getNodeUrlBy decides which nodes delete and
     * modify act on and which nodes create skips.
     */
    @Autowired
    ServiceFolderService serviceFolderService;

    /**
     * Wraps the folder tree under the key "folders" for the response body.
     */
    public Map<String, Object> getFolderList(String folderName){
        Map<String, Object> map = MapUtil.newHashMap();
        map.put("folders",getKqFolderList(folderName));
        return map;
    }

    /**
     * With no online nodes the child list is empty, and the folder query is skipped instead of
     * being given an empty server list.
     */
    public List<KqFolder> getKqFolderList(String folderName) {
        // 获取在线的服务列表
        List<String> servers = serviceNodeService.getUrlWithOnline(null);
        List<ServiceFolderEntity> folderEntities = CollUtil.isNotEmpty(servers)
                ? serviceFolderService.getBy(folderName, null, null, servers)
                : ListUtil.list(false);
        // Each row becomes a KqRootFolder marked as a user service folder; the toMap step below
        // keeps the first folder seen for each name.
        List<KqFolder> childFolderInfo = folderEntities.parallelStream().map(it -> {
            KqFolder folder = new KqRootFolder();
            folder.setName(it.getName());
            folder.setAlias(it.getAlias());
            folder.setDescription(it.getDescription());
            folder.setFolderType(KqFolderType.UserServiceFolder.getDesc());
            folder.setCreateTime(it.getCreateTime());
            folder.setModifyTime(it.getModifyTime());
            folder.setServiceCount(it.getServiceCount());
            return folder;
        }).collect(Collectors.toList());
        // 按名称去重，保留先出现的
        childFolderInfo = childFolderInfo.stream()
                .collect(Collectors.toMap(
                        KqBaseService::getName,
                        kqFolder -> kqFolder,
                        (existing, replacement) -> existing
                )).values().stream().collect(Collectors.toList());

        // Entries of this database list are changed in place, and the same list is returned.
        List<KqFolder> folderInfoList = serviceFolderService.getKqFolderList();

        // Effectively final copy, so the lambda below can capture the de-duplicated list.
        List<KqFolder> finalChildFolderInfo = childFolderInfo;
        folderInfoList.forEach(kqFolder -> {
            // 如果是根目录
            if ("{root}".equals(kqFolder.getName())) {
                // Only a {root} entry that is actually a KqRootFolder gets the children; other
                // entries pass through unchanged.
                if (kqFolder instanceof KqRootFolder) {
                    KqRootFolder kqRootFolder = (KqRootFolder) kqFolder;
                    kqRootFolder.setChildren(finalChildFolderInfo);
                    folderInfoList.set(folderInfoList.indexOf(kqFolder), kqRootFolder);
                    // 集群一致性，目录下的所有服务类型均为用户自定义服务
                    List<KqServiceType> serviceType = kqFolder.getServiceType();
                    // A service type list with zero or one entries is replaced by the full user
                    // service type list, so a root showing a single type is given every user type.
                    if (CollUtil.isEmpty(serviceType) || serviceType.size() <= 1) {
                        kqFolder.setServiceType(serviceTypeService.getUserServiceType());
                    }
                }
            }
            // In non-Chinese locales every folder, not just the root, takes its English alias, and
            // each service type alias becomes its name; each folder's service type list must be
            // non-null here.
            if (!CommonUtil.isChinese()) { //针对国际化处理
                kqFolder.setAlias(kqFolder.getAliasEn());
                kqFolder.getServiceType().forEach(kqServiceType -> {
                    kqServiceType.setAlias(kqServiceType.getName());
                });
            }
        });
        return folderInfoList;
    }

    // 移花接木：管理端创建Folder，创建到指定的server地址上
    @SneakyThrows
    public ClusterResponse<Boolean> createFolder(String folderName,
                                                 String folderAliasName,
                                                 String description,
                                                 List<String> validServerList) {
        // An empty or null server list means every online node is targeted.
        if (CollUtil.isEmpty(validServerList)) {
            validServerList = serviceNodeService.getUrlWithOnline(null);
        }
        // A blank alias falls back to the folder name.
        folderAliasName = StrUtil.isBlank(folderAliasName) ? folderName : folderAliasName;
        // GIS层按地址存储，因此需要进行判定
        // 得到数据库里所有使用了这个folder的节点列表
        List<String> hasFolderNodeList = serviceFolderService.getNodeUrlBy(folderName);
        // 得到新增的节点列表
        List<String> targetNodeUrlList = validServerList.stream()
                .filter(url -> !hasFolderNodeList.contains(url))
                .collect(Collectors.toList());
        // Per-node results, written concurrently by the async tasks.
        ConcurrentHashMap<String, KqGisServiceRespEntity<Boolean>> actionStatus = new ConcurrentHashMap<>();
        // 没有差异节点，直接返回
        if (CollUtil.isEmpty(targetNodeUrlList)) {
            // When the database already links every requested server to the folder, each server is
            // reported as succeeded without any remote call, while the returned node list is the
            // empty difference.
            for (String server : validServerList) {
                actionStatus.put(server, KqGisServiceRespEntity.success(true));
            }
            return new ClusterResponse<>(targetNodeUrlList, actionStatus);
        }
        // 在新增的节点上创建目录
        CountDownLatch latch = new CountDownLatch(targetNodeUrlList.size());
        // Example: servers A, B and C are requested and the database lists only A, so tasks run
        // for B and C and the latch starts at 2.
        for (String server : targetNodeUrlList) {
            String finalAliasName = folderAliasName;
            // Each task counts down in finally, so latch.await below returns even if a remote call
            // throws.
            ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                try {
                    // 先判定是否在gis服务存在，存在就不需要创建了
                    URI nodeUrl = CommonUtil.getGISServerUri(server);
                    KqGisServiceRespEntity<List<KqFolder>> resp = CommonUtil.call(() -> folderService.get(nodeUrl));
                    // If listing the node's folders does not succeed, the node gets neither a
                    // status entry nor a database row.
                    if ("success".equalsIgnoreCase(resp.getResultCode())){
                        // 再判定是否存在，存在就不需要创建了
                        if (!isFolderExist(resp.getResult(), folderName)) {
                            actionStatus.put(server, CommonUtil.call(() ->
                                    folderService.add(folderName, finalAliasName, description, nodeUrl)));
                        }
                        // 最后保存至数据库 (节点上有该目录时)
                        if (!actionStatus.containsKey(server) || "success".equalsIgnoreCase(actionStatus.get(server).getResultCode())) {
                            // A row is saved when the folder already existed on the node (so no
                            // status entry was made) or when the add call succeeded.
                            serviceFolderService.save(folderName, finalAliasName, description, server);
                        }
                    }
                } finally {
                    // 结束线程
                    latch.countDown();
                }
            }));
        }
        // Blocks until every target task has finished; SneakyThrows rethrows an
        // InterruptedException unchecked.
        latch.await();
        return new ClusterResponse<>(targetNodeUrlList, actionStatus);
    }

    /**
     * Matches names exactly and case-sensitively; an empty list or an empty name gives false.
     */
    public boolean isFolderExist(List<KqFolder> folderInfos, String folderName) {
        if (CollUtil.isEmpty(folderInfos) || StrUtil.isEmpty(folderName)) {
            return false;
        }
        for (KqFolder info : folderInfos) {
            if (folderName.equals(info.getName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Acts only on nodes the database links to the folder; an unknown folder throws
     * SERVICE_DIR_NOT_EXIST before any remote call.
     */
    @SneakyThrows
    public ClusterResponse<Boolean> deleteFolder(String name){
        // 命中数据库，获取所有使用过该分组的服务节点，节点IP为判定存在的依据
        List<String> serverList = serviceFolderService.getNodeUrlBy(name);
        // 没有指定过的目录
        if (CollUtil.isEmpty(serverList)) {
            throw new KqException(KqRespCode.SERVICE_DIR_NOT_EXIST);
        }
        ConcurrentHashMap<String, KqGisServiceRespEntity<Boolean>> actionStatus = new ConcurrentHashMap<>();
        CountDownLatch latch = new CountDownLatch(serverList.size());
        for (String server : serverList) {
            ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                try {
                    KqGisServiceRespEntity<Boolean> result = CommonUtil.call(() ->
                            folderService.delete(name, CommonUtil.getGISServerUri(server)));
                    actionStatus.put(server, result);
                    // 只要节点请求未返回错误，就删除数据库记录
                    if (!StrUtil.contains(result.getResultCode(), "error")) {
                        // Any result code without the substring "error" counts as success, not
                        // only "success"; a node whose call failed keeps its row, so a later
                        // delete targets it again.
                        serviceFolderService.removeBy(name, server);
                    }
                } finally {
                    latch.countDown();
                }
            }));
        }
        latch.await();
        return new ClusterResponse<>(serverList, actionStatus);
    }

    /**
     * Sends the new alias and description to every node holding the folder, waits for all of them,
     * then updates the database whatever the nodes returned; per-node outcomes only appear in the
     * response.
     */
    @SneakyThrows
    public ClusterResponse<Boolean> modifyFolder(String folderName,
                                         String aliasName,
                                         String description) {
        // 命中数据库，获取所有使用过该分组的服务节点
        List<String> nodeUrls = serviceFolderService.getNodeUrlBy(folderName);
        // 数据不存在
        if (CollUtil.isEmpty(nodeUrls)) {
            throw new KqException(KqRespCode.SERVICE_DIR_NOT_EXIST, folderName);
        }
        CountDownLatch latch = new CountDownLatch(nodeUrls.size());
        ConcurrentHashMap<String, KqGisServiceRespEntity<Boolean>> actionStatus = new ConcurrentHashMap<>();
        for (String server : nodeUrls) {
            ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                actionStatus.put(server, CommonUtil.call(() ->
                        folderService.update(folderName, aliasName, description,
                                CommonUtil.getGISServerUri(server))));
                latch.countDown();
            }));
        }
        latch.await();
        // 无论节点是否存在修改失败，都直接更新DB
        serviceFolderService.updateBy(folderName, aliasName, description);
        return new ClusterResponse<>(nodeUrls, actionStatus);
    }

}
