/*
 * Request body for publishing a streaming data service. On top of the shared BasicAttribute
 * fields, it records how data arrives, where it is persisted, its format, its preprocessing
 * settings and its spatial reference, which defaults to WGS84. The class only holds and exposes
 * these values; the allowed values in the annotations are documentation, and nothing here checks
 * them. Equality, hashing and toString cover the six fields declared in this class and leave out
 * the inherited ones.
 */
package cn.com.tallera.gismanager.servermanager.services.dto.createService;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "流服务发布相关参数")
public class DataFlowServiceDto extends BasicAttribute {

    @ApiModelProperty(value = "接入方式选择", required = true)
    String inputtype;

    @ApiModelProperty("空间参考")
    String csys = "WGS84";

    @ApiModelProperty(value = "选择持久化数据库，elasticsearch/timescaledb/file", required = true)
    String storetype;

    @ApiModelProperty(value = "当inputtype =file时， path是文件路径，当inputtype=http时，path是接口地址，当inputtype=tcp，path是flume监听ip，端口地址inputtype=tcp，path是接口地址", required = true)
    String path;

    @ApiModelProperty(value = "指定数据格式：csv或json或geojson", required = true)
    String format;

    @ApiModelProperty(value = "预处理配置参数，readcsv，readjson，readline，以及脚本", required = true)
    String pretreatment;

    public String getInputtype() {
        return inputtype;
    }

    public String getCsys() {
        return csys;
    }

    public String getStoretype() {
        return storetype;
    }

    public String getPath() {
        return path;
    }

    public String getFormat() {
        return format;
    }

    public String getPretreatment() {
        return pretreatment;
    }

    public void setInputtype(String inputtype) {
        this.inputtype = inputtype;
    }

    public void setCsys(String csys) {
        this.csys = csys;
    }

    public void setStoretype(String storetype) {
        this.storetype = storetype;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setPretreatment(String pretreatment) {
        this.pretreatment = pretreatment;
    }

    @Override
    public String toString() {
        return "DataFlowServiceDto(inputtype=" + this.getInputtype() + ", csys=" + this.getCsys() + ", storetype=" + this.getStoretype() + ", path=" + this.getPath() + ", format=" + this.getFormat() + ", pretreatment=" + this.getPretreatment() + ")";
    }

    /**
     * Declaring the six-argument constructor removes Java's implicit default constructor, so this
     * explicit empty one keeps new DataFlowServiceDto() available, with csys left at WGS84.
     */
    public DataFlowServiceDto() {
    }

    /**
     * Sets only the fields declared here. Inherited attributes such as servicename stay null until
     * their setters are called.
     */
    public DataFlowServiceDto(String inputtype, String csys, String storetype, String path, String format, String pretreatment) {
        this.inputtype = inputtype;
        this.csys = csys;
        this.storetype = storetype;
        this.path = path;
        this.format = format;
        this.pretreatment = pretreatment;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DataFlowServiceDto)) return false;
        final DataFlowServiceDto other = (DataFlowServiceDto) o;
        // Symmetric check: only another DataFlowServiceDto, or a subclass whose canEqual accepts
        // it, can be equal.
        if (!other.canEqual(this)) return false;
        final Object this$inputtype = this.getInputtype();
        final Object other$inputtype = other.getInputtype();
        if (this$inputtype == null ? other$inputtype != null : !this$inputtype.equals(other$inputtype)) return false;
        final Object this$csys = this.getCsys();
        final Object other$csys = other.getCsys();
        if (this$csys == null ? other$csys != null : !this$csys.equals(other$csys)) return false;
        final Object this$storetype = this.getStoretype();
        final Object other$storetype = other.getStoretype();
        if (this$storetype == null ? other$storetype != null : !this$storetype.equals(other$storetype)) return false;
        final Object this$path = this.getPath();
        final Object other$path = other.getPath();
        if (this$path == null ? other$path != null : !this$path.equals(other$path)) return false;
        final Object this$format = this.getFormat();
        final Object other$format = other.getFormat();
        if (this$format == null ? other$format != null : !this$format.equals(other$format)) return false;
        final Object this$pretreatment = this.getPretreatment();
        final Object other$pretreatment = other.getPretreatment();
        if (this$pretreatment == null ? other$pretreatment != null : !this$pretreatment.equals(other$pretreatment))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DataFlowServiceDto;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $inputtype = this.getInputtype();
        // Uses the parent's 59-and-43 scheme on the six fields declared here, in declaration
        // order, so reordering these lines changes the hash of every instance.
        result = result * PRIME + ($inputtype == null ? 43 : $inputtype.hashCode());
        final Object $csys = this.getCsys();
        result = result * PRIME + ($csys == null ? 43 : $csys.hashCode());
        final Object $storetype = this.getStoretype();
        result = result * PRIME + ($storetype == null ? 43 : $storetype.hashCode());
        final Object $path = this.getPath();
        result = result * PRIME + ($path == null ? 43 : $path.hashCode());
        final Object $format = this.getFormat();
        result = result * PRIME + ($format == null ? 43 : $format.hashCode());
        final Object $pretreatment = this.getPretreatment();
        result = result * PRIME + ($pretreatment == null ? 43 : $pretreatment.hashCode());
        return result;
    }
}
