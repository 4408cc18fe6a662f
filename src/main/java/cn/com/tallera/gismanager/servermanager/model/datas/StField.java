/*
 * Package-private bean holding a name and the two integers subTest32 and subTest64, with
 * hand-written getters and setters. SubType holds one of these, and each value stays null or 0
 * until its setter is called.
 */
package cn.com.tallera.gismanager.servermanager.model.datas;

class StField {
    private String name;

    private int subTest32;

    private int subTest64;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSubTest32() {
        return subTest32;
    }

    public void setSubTest32(int subTest32) {
        this.subTest32 = subTest32;
    }

    public int getSubTest64() {
        return subTest64;
    }

    public void setSubTest64(int subTest64) {
        this.subTest64 = subTest64;
    }
}
