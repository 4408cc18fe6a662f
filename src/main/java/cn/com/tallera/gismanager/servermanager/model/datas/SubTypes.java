/*
 * Public bean naming a subField and a defType next to a list of SubType entries, read and written
 * through plain accessors.
 */
package cn.com.tallera.gismanager.servermanager.model.datas;

import java.util.List;

public class SubTypes {
    private String subField;

    private String defType;

    private List<SubType> subType;

    public void setSubField(String subField) {
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    public void setDefType(String defType) {
        this.defType = defType;
    }

    public String getDefType() {
        return defType;
    }

    /**
     * Stores the caller's list reference rather than a copy, so later changes to that list show
     * through getSubType.
     */
    public void setSubType(List<SubType> subType) {
        this.subType = subType;
    }

    public List<SubType> getSubType() {
        return subType;
    }
}
