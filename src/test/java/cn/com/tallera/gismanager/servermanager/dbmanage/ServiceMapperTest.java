/*
 * Queries the service mapper directly, inserting rows through the entity mappers and reading them
 * back with getServices. One name sits on two nodes in folders 1 and 2, with a resource and a tag,
 * and each assertion adds one filter to the name. A second test checks the folder list and the
 * kinds of its rows.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.tallera.common.model.kqgis.KqFolder;
import cn.com.tallera.common.model.kqgis.KqRootFolder;
import cn.com.tallera.gismanager.GisManagerTestBase;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.dao.ResourceMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.dao.ResourceTagMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.entity.ResourceTagEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.dao.ServiceFolderMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dao.ServiceInfoMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoParam;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each test inserts rows under a name with a nanosecond suffix, so the name filter matches only
 * its own rows.
 */
class ServiceMapperTest extends GisManagerTestBase {

    private final String name = "parcels-" + System.nanoTime();

    @Autowired
    ServiceInfoMapper serviceInfoMapper;
    @Autowired
    ServiceFolderMapper serviceFolderMapper;
    @Autowired
    ResourceMapper resourceMapper;
    @Autowired
    ResourceTagMapper resourceTagMapper;

    /**
     * Sorts the node URLs so the assertions do not depend on the order the query returns rows in.
     */
    private List<String> nodesOf(ServiceInfoParam param) {
        return serviceInfoMapper.getServices(param).stream().map(ServiceInfoEntity::getNodeUrl).sorted().collect(Collectors.toList());
    }

    @Test
    void serviceListIsFilteredByFolderTypeNodeAndTag() {
        // Only the node-1 row, in folder 1, has a status; the assertions at the end rely on that.
        serviceInfoMapper.insert(new ServiceInfoEntity().setName(name).setNodeUrl("http://127.0.0.1:1").setFolderId(1).setServiceType("MapService").setServiceStatus("running"));
        serviceInfoMapper.insert(new ServiceInfoEntity().setName(name).setNodeUrl("http://127.0.0.1:2").setFolderId(2).setServiceType("MapService"));
        ResourceEntity resource = new ResourceEntity().setServiceName(name).setServiceType("MapService");
        // The tag below reads resource.getId(), which is the id the insert set on the entity.
        resourceMapper.insert(resource);
        resourceTagMapper.insert(new ResourceTagEntity().setServiceId(resource.getId()).setServiceName(name).setServiceTag("cadastre"));

        ServiceInfoParam param = new ServiceInfoParam().setServiceName(name);
        // The name alone gives both rows; {public} keeps only the folder-2 row on node 2.
        assertThat(nodesOf(param)).containsExactly("http://127.0.0.1:1", "http://127.0.0.1:2");
        assertThat(nodesOf(new ServiceInfoParam().setServiceName(name).setFolderName("{public}"))).containsExactly("http://127.0.0.1:2");
        // Node and type filters are lists; DataService matches neither row, which are both
        // MapService.
        assertThat(nodesOf(new ServiceInfoParam().setServiceName(name).setNodeUrl(Collections.singletonList("http://127.0.0.1:1")))).containsExactly("http://127.0.0.1:1");
        assertThat(nodesOf(new ServiceInfoParam().setServiceName(name).setServiceType(Collections.singletonList("DataService")))).isEmpty();
        // The cadastre tag matches both rows through the resource's name; an unknown tag matches
        // none.
        assertThat(nodesOf(new ServiceInfoParam().setServiceName(name).setServiceTag(Collections.singletonList("cadastre")))).hasSize(2);
        assertThat(nodesOf(new ServiceInfoParam().setServiceName(name).setServiceTag(Collections.singletonList("roads")))).isEmpty();
        // the row carries its resource and its status
        ServiceInfoEntity row = serviceInfoMapper.getServices(new ServiceInfoParam().setServiceName(name).setFolderName("{root}")).get(0);
        // {root} gives the folder-1 row, which carries the inserted resource's id and the running
        // status set on it.
        assertThat(row.getResourceId()).isEqualTo(resource.getId());
        assertThat(row.getStatus()).isEqualTo("running");
    }

    @Test
    void rootFolderComesWithItsKind() {
        // The {root} entry comes back as a KqRootFolder, and {bigData} carries service types that
        // include dataflow and geocoding.
        List<KqFolder> folders = serviceFolderMapper.getFolderAndType();
        assertThat(folders).extracting(KqFolder::getName).contains("{root}", "{public}", "{bigData}");
        assertThat(folders.stream().filter(f -> "{root}".equals(f.getName())).findFirst().orElseThrow()).isInstanceOf(KqRootFolder.class);
        assertThat(folders.stream().filter(f -> "{bigData}".equals(f.getName())).findFirst().orElseThrow().getServiceType())
                .extracting("name").contains("dataflow", "geocoding");
    }

}
