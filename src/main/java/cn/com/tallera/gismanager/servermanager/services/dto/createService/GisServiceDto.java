/*
 * Holds the form fields for publishing a GIS service on top of the inherited BasicAttribute
 * fields, as a mutable bean that the web layer fills through its setters. The config can arrive as
 * an uploaded file or as a string, with a second upload for a thumbnail. equals, hashCode and
 * toString use only the seven fields declared here and ignore every inherited field. So two
 * instances that differ only in BasicAttribute data still compare equal and hash alike.
 */
package cn.com.tallera.gismanager.servermanager.services.dto.createService;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.springframework.web.multipart.MultipartFile;

@ApiModel(description = "gis服务基本属性参数")
public class GisServiceDto extends BasicAttribute {

    /**
     * Per its API description, either this upload or configfile must be supplied, but nothing in
     * this class checks that rule.
     */
    @ApiModelProperty(value = "配置文件，file和configfile必填一个")
    MultipartFile file;

    @ApiModelProperty(value = "用于发服务的字符串")
    String configfile;

    /**
     * Defaults to "{root}", the same marker AggregationServiceImpl treats as the root folder when
     * it decides whether to prefix a service name.
     */
    @ApiModelProperty(value = "目录名称")
    String foldername = "{root}";

    /**
     * Kept as one comma-separated string, so consumers must split it themselves before resolving
     * nodes.
     */
    @ApiModelProperty(value = "节点别名,多个以逗号分割")
    String nodeAliases;

    /**
     * Wrapper type defaulting to true; it can still be set to null, and equals and hashCode both
     * handle that case.
     */
    @ApiModelProperty(value = "默认主题（深色风格）")
    Boolean isDefaultTheme = true;
    
    /**
     * Primitive, so it reads 0 when the request never binds it and can never be null.
     */
    @ApiModelProperty(value = "数据源类型")
    int dataSourceType;

    @ApiModelProperty(value = "缩略图")
    MultipartFile thumbfile;

    public MultipartFile getFile() {
        return file;
    }

    public String getConfigfile() {
        return configfile;
    }

    public String getFoldername() {
        return foldername;
    }

    public String getNodeAliases() {
        return nodeAliases;
    }

    public Boolean getIsDefaultTheme() {
        return isDefaultTheme;
    }

    public int getDataSourceType() {
        return dataSourceType;
    }

    public MultipartFile getThumbfile() {
        return thumbfile;
    }

    public void setFile(MultipartFile file) {
        this.file = file;
    }

    public void setConfigfile(String configfile) {
        this.configfile = configfile;
    }

    public void setFoldername(String foldername) {
        this.foldername = foldername;
    }

    public void setNodeAliases(String nodeAliases) {
        this.nodeAliases = nodeAliases;
    }

    public void setIsDefaultTheme(Boolean isDefaultTheme) {
        this.isDefaultTheme = isDefaultTheme;
    }

    public void setDataSourceType(int dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public void setThumbfile(MultipartFile thumbfile) {
        this.thumbfile = thumbfile;
    }

    /**
     * Embeds the MultipartFile objects through their own toString and leaves out every inherited
     * field.
     */
    public String toString() {
        return "GisServiceDto(file=" + this.getFile() + ", configfile=" + this.getConfigfile() + ", foldername=" + this.getFoldername() + ", nodeAliases=" + this.getNodeAliases() + ", isDefaultTheme=" + this.getIsDefaultTheme() + ", dataSourceType=" + this.getDataSourceType() + ", thumbfile=" + this.getThumbfile() + ")";
    }

    /**
     * Checks run from cheapest to costliest: identity, type, canEqual, the primitive
     * dataSourceType, then each nullable field, returning false at the first mismatch.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof GisServiceDto)) {
            return false;
        } else {
            GisServiceDto other = (GisServiceDto)o;
            // Asking the other object's canEqual keeps equality symmetric when a subclass narrows
            // what it accepts.
            if (!other.canEqual(this)) {
                return false;
            } else if (this.getDataSourceType() != other.getDataSourceType()) {
                return false;
            } else {
                // The labeled block is left by break when both values are null or they are equal,
                // so only a mismatch reaches the return false.
                defaultThemeCompared: {
                    Object this$isDefaultTheme = this.getIsDefaultTheme();
                    Object other$isDefaultTheme = other.getIsDefaultTheme();
                    if (this$isDefaultTheme == null) {
                        if (other$isDefaultTheme == null) {
                            break defaultThemeCompared;
                        }
                    } else if (this$isDefaultTheme.equals(other$isDefaultTheme)) {
                        break defaultThemeCompared;
                    }

                    return false;
                }

                Object this$file = this.getFile();
                Object other$file = other.getFile();
                if (this$file == null) {
                    if (other$file != null) {
                        return false;
                    }
                } else if (!this$file.equals(other$file)) {
                    return false;
                }

                Object this$configfile = this.getConfigfile();
                Object other$configfile = other.getConfigfile();
                if (this$configfile == null) {
                    if (other$configfile != null) {
                        return false;
                    }
                } else if (!this$configfile.equals(other$configfile)) {
                    return false;
                }

                Object this$foldername = this.getFoldername();
                Object other$foldername = other.getFoldername();
                if (this$foldername == null) {
                    if (other$foldername != null) {
                        return false;
                    }
                } else if (!this$foldername.equals(other$foldername)) {
                    return false;
                }

                Object this$nodeAliases = this.getNodeAliases();
                Object other$nodeAliases = other.getNodeAliases();
                if (this$nodeAliases == null) {
                    if (other$nodeAliases != null) {
                        return false;
                    }
                } else if (!this$nodeAliases.equals(other$nodeAliases)) {
                    return false;
                }

                Object this$thumbfile = this.getThumbfile();
                Object other$thumbfile = other.getThumbfile();
                if (this$thumbfile == null) {
                    if (other$thumbfile != null) {
                        return false;
                    }
                } else if (!this$thumbfile.equals(other$thumbfile)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * A subclass that overrides this to accept only its own type makes equals reject plain
     * GisServiceDto instances in both directions.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof GisServiceDto;
    }

    /**
     * Folds each field into a running total with multiplier 59 and uses 43 for a null field. For
     * example, dataSourceType 2 gives 1*59+2=61, and a null isDefaultTheme then gives
     * 61*59+43=3642.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getDataSourceType();
        Object $isDefaultTheme = this.getIsDefaultTheme();
        result = result * PRIME + ($isDefaultTheme == null ? 43 : $isDefaultTheme.hashCode());
        Object $file = this.getFile();
        result = result * PRIME + ($file == null ? 43 : $file.hashCode());
        Object $configfile = this.getConfigfile();
        result = result * PRIME + ($configfile == null ? 43 : $configfile.hashCode());
        Object $foldername = this.getFoldername();
        result = result * PRIME + ($foldername == null ? 43 : $foldername.hashCode());
        Object $nodeAliases = this.getNodeAliases();
        result = result * PRIME + ($nodeAliases == null ? 43 : $nodeAliases.hashCode());
        Object $thumbfile = this.getThumbfile();
        result = result * PRIME + ($thumbfile == null ? 43 : $thumbfile.hashCode());
        return result;
    }
}
