/*
 * Serves the list of GIS service types, kept in a table grouped by folder id, where folder 1 holds
 * the user-defined types. When folder 1 has at most one row, getUserServiceType fetches the types
 * the GIS service supports, saves them into folder 1 and reads them back, so an early call seeds
 * the table. getServiceType reads one folder or all folders, maps each row to a KqServiceType
 * whose index comes from type_index and whose alias depends on the language, and falls back to
 * that seeding path when folder 1 is nearly empty. getServiceTypeName reduces the result to names.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.service;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.dao.ServiceTypeMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.entity.ServiceTypeEntity;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServiceTypeService extends ServiceImpl<ServiceTypeMapper, ServiceTypeEntity> {

    @Autowired
    IGISService gisService;

    @Autowired
    ServiceTypeMapper serviceTypeMapper;

    @Autowired
    KqConsulClient kqConsulClient;

    /**
     * 自定义类型定义的是自定义服务的属性字段
     *
     * @return 返回所有自定义类型服务
     */
    public List<KqServiceType> getUserServiceType() {
        // Folder 1 is the user-defined folder; selectByMap matches rows with folder_id equal to 1.
        List<ServiceTypeEntity> serviceTypes = serviceTypeMapper.selectByMap(MapUtil.of("folder_id", 1));

        List<KqServiceType> kqgisTypes = new ArrayList<>();
        boolean isChinese = CommonUtil.isChinese();
        // 如果用户数据库里面的serviceType里面没有保存自定义服务，则调用接口查询并进行保存
        if (CollUtil.isEmpty(serviceTypes) || serviceTypes.size() == 1) {
            try {
                kqgisTypes = gisService.getSupportedServiceType();
                if (CollUtil.isEmpty(kqgisTypes)) throw new KqException(KqRespCode.BAD_REQUEST, "获取服务类型为空");
            } catch (Exception e) {
                // A failed or empty fetch returns at once, saving nothing.
                return kqgisTypes;
            }

            List<ServiceTypeEntity> userTypes = new ArrayList<>();
            kqgisTypes.forEach(kqServiceType -> {
                ServiceTypeEntity serviceType = new ServiceTypeEntity();
                BeanUtil.copyProperties(kqServiceType, serviceType);
                // Each supported type is copied by matching property names, placed in folder 1,
                // and its index kept as typeIndex, the column later used for ordering.
                userTypes.add(serviceType.setFolderId(1).setTypeIndex(kqServiceType.getIndex()));
            });
            saveBatch(userTypes);

            // Rows are read back after saving so the result reflects what was stored.
            serviceTypes = serviceTypeMapper.selectByMap(MapUtil.of("folder_id", 1));
        }

        // 返回对象，可直接修改返回VO对象
        return  serviceTypes.stream().map(serviceType -> {
            KqServiceType kqServiceType = new KqServiceType();
            BeanUtil.copyProperties(serviceType, kqServiceType);
            kqServiceType.setIndex(serviceType.getTypeIndex());
            // Under a Chinese locale the stored alias stays; otherwise the name is used as the
            // alias.
            kqServiceType.setAlias(isChinese? kqServiceType.getAlias(): kqServiceType.getName());
            return kqServiceType;
        }).sorted(Comparator.comparing(KqServiceType::getIndex)).collect(Collectors.toList());
    }
    /**
     * 拿到所有的服务类型字符串
     * @param folderId ：文件夹id
     * @return 返回所有的服务名称，MAP，Feature等
     */
    public List<String> getServiceTypeName(Integer folderId) {
        // Uses the language-aware lookup, then keeps only each type's name.
        List<KqServiceType> serviceTypeList = getServiceType(folderId);

        return serviceTypeList.stream().map(KqServiceType::getName).collect(Collectors.toList());
    }

    public List<KqServiceType> getServiceType(Integer folderId) {
        // Defaults useLang to true, so aliases follow the current language.
        return getServiceType(folderId, true);
    }
    /**
     * 获取服务类型
     * @param folderId ： 如果为null则查询全部
     * @param useLang  ：是否根据当前语言设置别名
     * @return 服务类型列表
     */
    public List<KqServiceType> getServiceType(Integer folderId, boolean useLang) {
        QueryWrapper<ServiceTypeEntity> wrapper = new QueryWrapper<>();

        // A null folderId leaves the query unfiltered, reading every folder.
        if (folderId != null) {
            wrapper.eq("folder_id", folderId);
        }

        List<ServiceTypeEntity> serviceTypes = serviceTypeMapper.selectList(wrapper.orderByAsc("type_index"));

        if (CollUtil.isEmpty(serviceTypes)) return new ArrayList<>();

        // English aliases apply only when the locale is not Chinese and useLang is true; with
        // useLang false the stored aliases are kept.
        boolean isEnUs = !CommonUtil.isChinese() && useLang;
        List<ServiceTypeEntity> userServiceTypes = serviceTypes.stream().filter(s -> s.getFolderId() == 1).collect(Collectors.toList());
        /**
         * 如果用户数据库里面的serviceType里面没有保存自定义服务，则调用接口查询并进行保存
         */
        if (userServiceTypes.size() <= 1) {
            // Rows outside folder 1 are mapped here, while the user types come from
            // getUserServiceType, which may seed folder 1 first.
            List<KqServiceType> types = serviceTypes.stream().filter(s -> s.getFolderId() != 1).map(serviceTypeEntity -> {
                KqServiceType kqServiceType = new KqServiceType();
                BeanUtil.copyProperties(serviceTypeEntity, kqServiceType);
                kqServiceType.setAlias(isEnUs ? kqServiceType.getName() : kqServiceType.getAlias());
                kqServiceType.setIndex(serviceTypeEntity.getTypeIndex());
                return kqServiceType;
            }).collect(Collectors.toList());
            types.addAll(getUserServiceType());
            // Appending the user types breaks the type_index order of the query, hence the re-sort
            // by index.
            return types.stream().sorted(Comparator.comparing(KqServiceType::getIndex)).collect(Collectors.toList());
        }


        // 如果用户数据存在自定义服务配置，则直接读取返回
        return serviceTypes.stream().map(serviceTypeEntity -> {
            // With two or more user rows, all fetched rows are mapped directly and keep the
            // query's type_index order.
            KqServiceType kqServiceType = new KqServiceType();
            BeanUtil.copyProperties(serviceTypeEntity, kqServiceType);
            kqServiceType.setAlias(isEnUs ? kqServiceType.getName() : kqServiceType.getAlias());
            kqServiceType.setIndex(serviceTypeEntity.getTypeIndex());
            return kqServiceType;
        }).collect(Collectors.toList());
    }
}
