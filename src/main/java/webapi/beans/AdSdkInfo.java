/*
 * One ad SDK entry of the Android scan report, filled through setters. Only the validity flag has
 * a getter, so the other fields reach callers by serialization, e.g. Gson turning vaild into the
 * JSON key "vaild".
 */
package webapi.beans;

import java.util.Map;

/**
 * 扫描到的广告 SDK；vaild 为 false 时 solution 说明如何修改。
 */
public class AdSdkInfo {

    private String adName;
    private int code;
    private String ver;
    private boolean vaild;
    private String solution;
    private Map<String, String> extraKeys;

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public boolean isVaild() {
        return vaild;
    }

    public void setVaild(boolean vaild) {
        this.vaild = vaild;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    public void setExtraKeys(Map<String, String> extraKeys) {
        this.extraKeys = extraKeys;
    }
}
