/*
 * Compares the services stored in gis-manager's resource table with those reported by each healthy
 * gis-service instance registered in Consul. serviceSameCheck groups resources by type and fetches
 * each instance's catalog and aggregate services through IGISService and IAggrService. It flags
 * any type whose counts differ and returns both sides as indexed, name-sorted rows ordered by
 * service type. monitorStart repeats that check every ten seconds on a background thread until
 * monitorStop interrupts it. The thread field is the only state those two methods share.
 */
package cn.com.tallera.gismanager.servermanager.inner.service;

import cn.com.tallera.basic.gisservice.IAggrService;
import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.CommonServiceInfo;
import cn.com.tallera.common.model.kqgis.KqBaseService;
import cn.com.tallera.common.model.kqgis.KqFolderService;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.service.ServiceTypeService;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.health.HealthServicesRequest;
import com.ecwid.consul.v1.health.model.HealthService;

import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GISCheckService {
	private static final Logger log = LoggerFactory.getLogger(GISCheckService.class);
	
	@Autowired
	KqConsulClient kqConsulClient;
	@Autowired
	IGISService gisService;
	@Autowired
	IAggrService aggrService;

	@Autowired
	ResourceService resourceService;
	@Autowired
	ServiceTypeService serviceTypeService;
	
	private ConsulClient getConsulClient() {
		return kqConsulClient.getConsulClient();
	}
	
	private String getConsulToken() {
		return kqConsulClient.getConsulToken();
	}
	
	/**
	 * 定时检查gis-service和gis-manager中加载的服务信息是否一致
	 */
	private Thread thread = null;
	
	/**
	 * Pair each call with monitorStop. Every call starts a new thread and overwrites the field,
	 * and monitorStop interrupts only the thread currently stored there.
	 */
	public void monitorStart() {
		thread = new Thread(() -> {
			while(true) {
				try {
					// The returned map is discarded; in this loop the check's only effect is the
					// log line it writes when counts differ.
					serviceSameCheck();
					Thread.sleep(1000 * 10);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					try {
						Thread.sleep(1000 * 10);
					} catch (InterruptedException e1) {
						return;
					}
				}
			}
		});
		thread.start();
	}
	
	public void monitorStop() {
		if(thread != null) {
			// The field is cleared before the interrupt, so a second monitorStop call does
			// nothing.
			Thread moribund = thread;
			thread = null;
			moribund.interrupt();
		}
	}
	
	
	public Map<String, Object> serviceSameCheck(){
		// The passing flag limits the result to instances whose health checks pass, and the Consul
		// ACL token is attached to the query.
		HealthServicesRequest request = HealthServicesRequest.newBuilder()
				.setPassing(true).setQueryParams(QueryParams.DEFAULT).setToken(getConsulToken()).build();
		List<HealthService> services = getConsulClient().getHealthServices("gis-service", request).getValue();
		// Without a healthy gis-service instance, only an error entry is returned, with neither
		// isSame nor the two row lists.
		if(services.isEmpty())
			return MapUtil.of("error","gis-service not exist");
		Map<String, Object> map = MapUtil.newHashMap();
		Map<String, List<BaseServiceInfo>> servicesByType = MapUtil.newHashMap();
		// Resources are keyed by their stored service-type string. statService keys by
		// ServiceType.getValue(), so both sides must use the same strings for counts to line up.
		Map<String, List<ResourceEntity>> resourcesByType = statResource();
		for(HealthService service : services) {
			String address = service.getService().getAddress();
			int port = service.getService().getPort();
			 // servicesByType is replaced for each instance, so after the loop it holds only the
			 // last instance's catalog, and that catalog fills the gis-service rows below.
			 servicesByType = statService(StrUtil.format("http://{}:{}", address, port));
			 // Every type present on either side is checked, and a missing list counts as 0. For
			 // example, 3 resources of a type that one instance lacks gives 3 != 0 and sets isSame
			 // to false. Nothing sets it back to true.
			 for(String type : CollUtil.unionDistinct(resourcesByType.keySet(), servicesByType.keySet())) {
				 if(getSize(resourcesByType.get(type)) != getSize(servicesByType.get(type))) {
					 map.put("isSame", false);
					 log.info("gis-service中的服务数据与gis-manager中的服务缓存数据不一致");	
				 }
			 }
		}
		// Rows are emitted in the order of the returned service types. A type missing from that
		// list is counted above but never listed.
		List<KqServiceType> sts = serviceTypeService.getServiceType(null);
		List<Map<String, Object>> resources = ListUtil.list(true);
		List<Map<String, Object>> gisServices = ListUtil.list(true);
		// Both counters run across all types, so each list is numbered from 1 continuously rather
		// than restarting per type.
		int resourceIndex = 1;
		int serviceIndex = 1;
		for(KqServiceType st : sts) {
			List<ResourceEntity> rs = resourcesByType.get(st.getName());
			if(!CollUtil.isEmpty(rs)) {
				rs = rs.stream().sorted(Comparator.comparing(ResourceEntity::getServiceName)).collect(Collectors.toList());
				for(ResourceEntity r : rs) {
					 Map<String, Object> m = MapUtil.newHashMap();
					 m.put("index", resourceIndex);
					 m.put("name", r.getServiceName());
					 m.put("alias", r.getServiceName());
					 m.put("serviceType", r.getServiceType());
					 m.put("serviceTypeAlias", ServiceType.get(r.getServiceType()).getTitle());
					 resources.add(m);
					 resourceIndex++;
				}
			}
			List<BaseServiceInfo> ss = servicesByType.get(st.getName());
			if(!CollUtil.isEmpty(ss)) {
				ss = ss.stream().sorted(Comparator.comparing(KqBaseService::getName)).collect(Collectors.toList());
				for(BaseServiceInfo s : ss) {
					 Map<String, Object> m = MapUtil.newHashMap();
					 m.put("index", serviceIndex);
					 m.put("name", s.getName());
					 m.put("alias", s.getAlias());
					 m.put("serviceType", s.getServiceType().getValue());
					 m.put("serviceTypeAlias",  s.getServiceType().getTitle());
					 gisServices.add(m);
					 serviceIndex++;
				}
			}
		}
		map.put("gis-manager", resources);
		map.put("gis-service", gisServices);
		// isSame becomes true only when no instance showed a count mismatch for any type.
		if(!map.containsKey("isSame"))
			map.put("isSame", true);
		return map;
	}
	
	private Map<String, List<BaseServiceInfo>> statService(String baseUrl){
		Map<String, List<BaseServiceInfo>> map = MapUtil.newHashMap();
		// One URI built from the instance's base URL serves both the catalog call and the
		// aggregate call below.
		URI uri = CommonUtil.getGISServerUri(baseUrl);
		GISServiceDTO resp = gisService.get(null, null, false, uri);
		// Common services are stored as fresh objects that carry only the name.
		if(CollUtil.isNotEmpty(resp.getCommonServices())) {
			List<BaseServiceInfo> list = ListUtil.list(false);
			map.put(ServiceType.COMMON_SERVICE.getValue(), list );
			for(CommonServiceInfo s : resp.getCommonServices()) {
				CommonServiceInfo c = new CommonServiceInfo();
				c.setName(s.getName());
				list.add(c);
			}
		}
		if(CollUtil.isNotEmpty(resp.getServices())) {
			for(KqBaseService s : resp.getServices()) {
				// Folders are flattened: each child is filed under its own type, and the folder
				// itself is not counted.
				if(s instanceof KqFolderService) {
					List<BaseServiceInfo> ss = ((KqFolderService) s).getChildren();
					if(CollUtil.isNotEmpty(ss)) {
						for(BaseServiceInfo kqs : ss) {
							// Children must be BaseServiceInfo instances. convertTo returns null
							// otherwise, and the type lookup on the next line would then throw out
							// of serviceSameCheck.
							BaseServiceInfo b = convertTo(kqs);
							String st = b.getServiceType().getValue();
							List<BaseServiceInfo> list = map.get(st);
							// A type's list is created on first use, so a key exists only when at
							// least one service of that type was seen.
							if(list == null)
								map.put(st, list = ListUtil.list(false));
							list.add(b);
						}
					}
				} else {
					BaseServiceInfo b = convertTo(s);
					String st = b.getServiceType().getValue();
					List<BaseServiceInfo> list = map.get(st);
					if(list == null)
						map.put(st, list = ListUtil.list(false));
					list.add(b);
				}
			}
			
		}
		// Aggregate services are filed under the AGGR_SERVICE value with put, which replaces any
		// list already stored under that key rather than adding to it.
		List<AggrServiceInfo> aggrs = aggrService.get(uri);
		if(CollUtil.isNotEmpty(aggrs)) {
			List<BaseServiceInfo> list = ListUtil.list(false);
			map.put(ServiceType.AGGR_SERVICE.getValue(), list );
			for(AggrServiceInfo s : aggrs) {
				AggrServiceInfo a = new AggrServiceInfo();
				a.setName(s.getName());
				list.add(a);
			}
		}
		return map;
	}
	
	/**
	 * Narrows a KqBaseService to BaseServiceInfo by cast and returns null for any other type.
	 */
	private BaseServiceInfo convertTo(KqBaseService service) {
		if(!(service instanceof BaseServiceInfo)) 
			return null;
		return (BaseServiceInfo) service;
	}
	
	private Map<String, List<ResourceEntity>> statResource(){
		List<ResourceEntity> resources = resourceService.list();
		// Collectors.groupingBy throws if any resource has a null service type, which would abort
		// the whole check.
		return resources.stream().collect(Collectors.groupingBy(ResourceEntity::getServiceType));
	}
	
	private int getSize(List<?> list) {
		// A null or empty list counts as 0, so a type present on only one side compares against
		// zero.
		return CollUtil.isEmpty(list) ? 0 : list.size();
	}
}
