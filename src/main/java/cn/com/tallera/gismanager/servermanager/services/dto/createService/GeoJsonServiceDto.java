/*
 * Request body for publishing a service directly from a GeoJSON string, with a numeric data source
 * type, a service name, a spatial reference and an auto-start flag. Unlike the other creation
 * request types, it does not extend BasicAttribute, so its servicename carries no length, pattern
 * or KqNotNull constraints. Equality and hashing use all five fields: the int is compared directly
 * and the rest null-safely.
 */
package cn.com.tallera.gismanager.servermanager.services.dto.createService;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "geojson服务基本属性参数")
public class GeoJsonServiceDto {

    @ApiModelProperty(value = "数据源类型")
    int dataSourceType;

    @ApiModelProperty(value = "geojson字符串")
    String geojsonStr;

    @ApiModelProperty(value = "服务名称", required = true)
    String servicename;

    @ApiModelProperty(value = "服务空间参考，支持EPSG、WKT、PROJ4格式")
    String srs;

    @ApiModelProperty(value = "geoJson发布的服务是否启动")
    Boolean autoStart=false;

    public int getDataSourceType() {
        return dataSourceType;
    }

    public String getGeojsonStr() {
        return geojsonStr;
    }

    public String getServicename() {
        return servicename;
    }

    public String getSrs() {
        return srs;
    }

    public Boolean getAutoStart() {
        return autoStart;
    }

    public void setDataSourceType(int dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public void setGeojsonStr(String geojsonStr) {
        this.geojsonStr = geojsonStr;
    }

    public void setServicename(String servicename) {
        this.servicename = servicename;
    }

    public void setSrs(String srs) {
        this.srs = srs;
    }

    public void setAutoStart(Boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GeoJsonServiceDto)) return false;
        final GeoJsonServiceDto other = (GeoJsonServiceDto) o;
        if (!other.canEqual(this)) return false;
        // The primitive field is compared first with !=, since it needs no null check.
        if (this.getDataSourceType() != other.getDataSourceType()) return false;
        final Object this$autoStart = this.getAutoStart();
        final Object other$autoStart = other.getAutoStart();
        if (this$autoStart == null ? other$autoStart != null : !this$autoStart.equals(other$autoStart)) return false;
        final Object this$geojsonStr = this.getGeojsonStr();
        final Object other$geojsonStr = other.getGeojsonStr();
        if (this$geojsonStr == null ? other$geojsonStr != null : !this$geojsonStr.equals(other$geojsonStr))
            return false;
        final Object this$servicename = this.getServicename();
        final Object other$servicename = other.getServicename();
        if (this$servicename == null ? other$servicename != null : !this$servicename.equals(other$servicename))
            return false;
        final Object this$srs = this.getSrs();
        final Object other$srs = other.getSrs();
        if (this$srs == null ? other$srs != null : !this$srs.equals(other$srs)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof GeoJsonServiceDto;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // The int goes in unchanged. With dataSourceType 2 and autoStart false, result is
        // 1*59+2=61, then 61*59+1237=4836 before the string fields are added.
        result = result * PRIME + this.getDataSourceType();
        final Object $autoStart = this.getAutoStart();
        result = result * PRIME + ($autoStart == null ? 43 : $autoStart.hashCode());
        final Object $geojsonStr = this.getGeojsonStr();
        result = result * PRIME + ($geojsonStr == null ? 43 : $geojsonStr.hashCode());
        final Object $servicename = this.getServicename();
        result = result * PRIME + ($servicename == null ? 43 : $servicename.hashCode());
        final Object $srs = this.getSrs();
        result = result * PRIME + ($srs == null ? 43 : $srs.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "GeoJsonServiceDto(dataSourceType=" + this.getDataSourceType() + ", geojsonStr=" + this.getGeojsonStr() + ", servicename=" + this.getServicename() + ", srs=" + this.getSrs() + ", autoStart=" + this.getAutoStart() + ")";
    }
}
