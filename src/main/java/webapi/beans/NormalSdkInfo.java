/*
 * Entry for a non-ad SDK in the Android report, shaped like the ad SDK entry without the extra key
 * map. Code and solution have setters only and are read through serialization.
 */
package webapi.beans;

/**
 * 扫描到的普通（非广告）SDK；vaild 为 false 时 solution 说明如何修改。
 */
public class NormalSdkInfo {

    private String adName;
    private int code;
    private String ver;
    private boolean vaild;
    private String solution;

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getVer() {
        return ver;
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
}
