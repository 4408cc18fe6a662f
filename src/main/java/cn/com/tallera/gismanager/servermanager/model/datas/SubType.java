/*
 * Package-private bean pairing an integer code and a name with one StField, through plain getters
 * and setters. SubTypes keeps a list of these, and unset fields stay 0 or null.
 */
package cn.com.tallera.gismanager.servermanager.model.datas;

class SubType {
    private int stCode;

    private String stName;

    private StField stField;

    public void setStCode(int stCode) {
        this.stCode = stCode;
    }

    public int getStCode() {
        return stCode;
    }

    public void setStName(String stName) {
        this.stName = stName;
    }

    public String getStName() {
        return stName;
    }

    public void setStField(StField stField) {
        this.stField = stField;
    }

    public StField getStField() {
        return stField;
    }
}
