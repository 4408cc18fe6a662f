/*
 * Carries the result of one action sent across a cluster: the list of servers involved and a map
 * of service response entities keyed by string. Lombok supplies the accessors, both constructors
 * and chained setters.
 */
package cn.com.tallera.gismanager.servermanager.model;

import cn.com.tallera.common.model.KqGisServiceRespEntity;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ClusterResponse<T> implements Serializable {
    List<String> serverList;
    Map<String, KqGisServiceRespEntity<T>> actionStatus;

    /**
     * Copies the map's values into a new list in the map's iteration order, so changing the list
     * leaves the map as it is; throws NullPointerException if actionStatus was never set.
     */
    public List<KqGisServiceRespEntity<T>> statusList() {
        return new ArrayList<>(actionStatus.values());
    }
}
