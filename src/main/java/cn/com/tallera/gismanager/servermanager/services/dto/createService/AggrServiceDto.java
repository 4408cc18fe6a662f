/*
 * Request body for creating an aggregate service. It adds a flag and a string of sub-service
 * entries to the shared attributes inherited from BasicAttribute, and Swagger annotations describe
 * both for the API docs. Equality, hashing and the string form are built only from the two fields
 * declared here, so inherited attributes such as servicename take no part in them.
 */
package cn.com.tallera.gismanager.servermanager.services.dto.createService;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "聚合服务基本属性参数")
public class AggrServiceDto extends BasicAttribute {

    @ApiModelProperty(value = "是否聚合服务(值为：true)", required = true)
    Boolean isAggrServiceGroup = true;

    @ApiModelProperty(value = "聚合服务的子服务[{\"service_url\":\"\",\"aliasname\":\"\",\"serviceToken\":\"\",\"description\":\"\"}]", required = true)
    String aggrServices;

    public Boolean getIsAggrServiceGroup() {
        return isAggrServiceGroup;
    }

    public String getAggrServices() {
        return aggrServices;
    }

    public void setIsAggrServiceGroup(Boolean isAggrServiceGroup) {
        this.isAggrServiceGroup = isAggrServiceGroup;
    }

    public void setAggrServices(String aggrServices) {
        this.aggrServices = aggrServices;
    }

    @Override
    public String toString() {
        return "AggrServiceDto(isAggrServiceGroup=" + this.getIsAggrServiceGroup() + ", aggrServices=" + this.getAggrServices() + ")";
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AggrServiceDto)) return false;
        final AggrServiceDto other = (AggrServiceDto) o;
        // Asking the other side as well keeps equality symmetric when a subclass narrows canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$isAggrServiceGroup = this.getIsAggrServiceGroup();
        final Object other$isAggrServiceGroup = other.getIsAggrServiceGroup();
        if (this$isAggrServiceGroup == null ? other$isAggrServiceGroup != null : !this$isAggrServiceGroup.equals(other$isAggrServiceGroup))
            return false;
        final Object this$aggrServices = this.getAggrServices();
        final Object other$aggrServices = other.getAggrServices();
        if (this$aggrServices == null ? other$aggrServices != null : !this$aggrServices.equals(other$aggrServices))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AggrServiceDto;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $isAggrServiceGroup = this.getIsAggrServiceGroup();
        // Example: with the default true and aggrServices null, result is 1*59+1231=1290, then
        // 1290*59+43=76153.
        result = result * PRIME + ($isAggrServiceGroup == null ? 43 : $isAggrServiceGroup.hashCode());
        final Object $aggrServices = this.getAggrServices();
        result = result * PRIME + ($aggrServices == null ? 43 : $aggrServices.hashCode());
        return result;
    }
}
