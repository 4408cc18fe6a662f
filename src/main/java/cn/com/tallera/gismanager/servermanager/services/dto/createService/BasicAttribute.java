/*
 * Carries the attributes that every service-creation request shares, and is the superclass of the
 * aggregate, data-flow and geocoding request types. Bean Validation annotations limit the name,
 * alias and description, but they take effect only when a validator runs on the instance, for
 * example through a @Valid parameter; the getters and setters themselves accept anything. Equality
 * and hashing use all five fields, compared one by one, with null treated as a distinct value.
 */
package cn.com.tallera.gismanager.servermanager.services.dto.createService;

import cn.com.tallera.common.anno.constraint.KqNotNull;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

@ApiModel(description = "服务基本属性参数,所有服务共有的属性")
public class BasicAttribute implements Serializable {

    @ApiModelProperty(value = "服务名称（不包含目录名）", required = true)
    @KqNotNull(field = "servicename")
    @Length(max = 100, message = "服务名长度不能超过100")
    @Pattern(regexp = "^[0-9a-z_]+$", message = "服务名由小写字母、数字、下划线组成")
    String servicename;

    @ApiModelProperty("服务别名，限制长度100字符")
    @Length(max = 100, message = "服务别名长度不能超过100")
    String aliasname;

    @ApiModelProperty(value = "服务类型", required = true)
    String serviceType;

    @ApiModelProperty("标签,多个以逗号分割")
    String serviceTags;

    @ApiModelProperty("服务描述，限制长度100字符")
    @Length(max = 100, message = "服务描述长度不能超过100")
    String description;

    public String getServicename() {
        return servicename;
    }

    public String getAliasname() {
        return aliasname;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceTags() {
        return serviceTags;
    }

    public String getDescription() {
        return description;
    }

    public void setServicename(String servicename) {
        this.servicename = servicename;
    }

    public void setAliasname(String aliasname) {
        this.aliasname = aliasname;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setServiceTags(String serviceTags) {
        this.serviceTags = serviceTags;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BasicAttribute)) return false;
        final BasicAttribute other = (BasicAttribute) o;
        // other.canEqual(this) keeps equality symmetric. AggrServiceDto, DataFlowServiceDto and
        // GeoCodingServiceDto each override canEqual, so a plain BasicAttribute is never equal to
        // any of them.
        if (!other.canEqual(this)) return false;
        final Object this$servicename = this.getServicename();
        final Object other$servicename = other.getServicename();
        if (this$servicename == null ? other$servicename != null : !this$servicename.equals(other$servicename))
            return false;
        final Object this$aliasname = this.getAliasname();
        final Object other$aliasname = other.getAliasname();
        if (this$aliasname == null ? other$aliasname != null : !this$aliasname.equals(other$aliasname)) return false;
        final Object this$serviceType = this.getServiceType();
        final Object other$serviceType = other.getServiceType();
        if (this$serviceType == null ? other$serviceType != null : !this$serviceType.equals(other$serviceType))
            return false;
        final Object this$serviceTags = this.getServiceTags();
        final Object other$serviceTags = other.getServiceTags();
        if (this$serviceTags == null ? other$serviceTags != null : !this$serviceTags.equals(other$serviceTags))
            return false;
        final Object this$description = this.getDescription();
        final Object other$description = other.getDescription();
        if (this$description == null ? other$description != null : !this$description.equals(other$description))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof BasicAttribute;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $servicename = this.getServicename();
        // Each step multiplies by 59 and adds the field's hash, or 43 for null, and int overflow
        // wraps silently. With all five fields null, the running value goes 102, 6061, 357642,
        // 21100921 and ends at 1244954382.
        result = result * PRIME + ($servicename == null ? 43 : $servicename.hashCode());
        final Object $aliasname = this.getAliasname();
        result = result * PRIME + ($aliasname == null ? 43 : $aliasname.hashCode());
        final Object $serviceType = this.getServiceType();
        result = result * PRIME + ($serviceType == null ? 43 : $serviceType.hashCode());
        final Object $serviceTags = this.getServiceTags();
        result = result * PRIME + ($serviceTags == null ? 43 : $serviceTags.hashCode());
        final Object $description = this.getDescription();
        result = result * PRIME + ($description == null ? 43 : $description.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists only the five fields declared here; the subclasses build their own strings without
        // calling this one.
        return "BasicAttribute(servicename=" + this.getServicename() + ", aliasname=" + this.getAliasname() + ", serviceType=" + this.getServiceType() + ", serviceTags=" + this.getServiceTags() + ", description=" + this.getDescription() + ")";
    }
}
