/*
 * Request body for publishing a geocoding service from shapefile or CSV data. To the shared
 * BasicAttribute fields it adds the file location, character set, an append-or-create choice, a
 * target service id and an Avro schema. This class does not enforce the documented rules, such as
 * serviceid being needed when appending. Equality and hashing compare the six fields declared
 * here, starting with isappend, and skip the inherited ones.
 */
package cn.com.tallera.gismanager.servermanager.services.dto.createService;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "地理编码务发布相关参数")
public class GeoCodingServiceDto extends BasicAttribute {

    @ApiModelProperty(value = "地理编码服务数据格式：shp或csv", required = true)
    String dataFormat;

    @ApiModelProperty(value = "Shape文件所在路径（精确到文件夹即可）", required = true)
    String filepath;

    @ApiModelProperty(value = "shape编码格式，utf-8,gbk等")
    String charset;

    @ApiModelProperty(value = "指定此次数据的发布是旧服务的追加还是新服务的创建")
    Boolean isappend;

    @ApiModelProperty(value = "服务id，追加数据时必填")
    String serviceid;

    @ApiModelProperty(value = "Avro schema 定义 针对poi数据(大数据字段)")
    String schema;

    public String getDataFormat() {
        return dataFormat;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getCharset() {
        return charset;
    }

    public Boolean getIsappend() {
        return isappend;
    }

    public String getServiceid() {
        return serviceid;
    }

    public String getSchema() {
        return schema;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setIsappend(Boolean isappend) {
        this.isappend = isappend;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public String toString() {
        return "GeoCodingServiceDto(dataFormat=" + this.getDataFormat() + ", filepath=" + this.getFilepath() + ", charset=" + this.getCharset() + ", isappend=" + this.getIsappend() + ", serviceid=" + this.getServiceid() + ", schema=" + this.getSchema() + ")";
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GeoCodingServiceDto)) return false;
        final GeoCodingServiceDto other = (GeoCodingServiceDto) o;
        // Asking the other object too keeps equality symmetric across subclasses that narrow
        // canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$isappend = this.getIsappend();
        final Object other$isappend = other.getIsappend();
        // Comparing isappend first does not change the outcome, only which mismatch ends the
        // check.
        if (this$isappend == null ? other$isappend != null : !this$isappend.equals(other$isappend)) return false;
        final Object this$dataFormat = this.getDataFormat();
        final Object other$dataFormat = other.getDataFormat();
        if (this$dataFormat == null ? other$dataFormat != null : !this$dataFormat.equals(other$dataFormat))
            return false;
        final Object this$filepath = this.getFilepath();
        final Object other$filepath = other.getFilepath();
        if (this$filepath == null ? other$filepath != null : !this$filepath.equals(other$filepath)) return false;
        final Object this$charset = this.getCharset();
        final Object other$charset = other.getCharset();
        if (this$charset == null ? other$charset != null : !this$charset.equals(other$charset)) return false;
        final Object this$serviceid = this.getServiceid();
        final Object other$serviceid = other.getServiceid();
        if (this$serviceid == null ? other$serviceid != null : !this$serviceid.equals(other$serviceid)) return false;
        final Object this$schema = this.getSchema();
        final Object other$schema = other.getSchema();
        if (this$schema == null ? other$schema != null : !this$schema.equals(other$schema)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof GeoCodingServiceDto;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $isappend = this.getIsappend();
        // isappend leads the hash. Boolean hashes are 1231 for true and 1237 for false, so false
        // alone starts at 1*59+1237=1296. Each later field adds result*59 plus its hash, or 43
        // when null.
        result = result * PRIME + ($isappend == null ? 43 : $isappend.hashCode());
        final Object $dataFormat = this.getDataFormat();
        result = result * PRIME + ($dataFormat == null ? 43 : $dataFormat.hashCode());
        final Object $filepath = this.getFilepath();
        result = result * PRIME + ($filepath == null ? 43 : $filepath.hashCode());
        final Object $charset = this.getCharset();
        result = result * PRIME + ($charset == null ? 43 : $charset.hashCode());
        final Object $serviceid = this.getServiceid();
        result = result * PRIME + ($serviceid == null ? 43 : $serviceid.hashCode());
        final Object $schema = this.getSchema();
        result = result * PRIME + ($schema == null ? 43 : $schema.hashCode());
        return result;
    }
}
