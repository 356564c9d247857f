/*
 * Package attributes shown in an Android scan report. Gson writes the fields under their own
 * names, so renaming one, including gameEngaine or mainIntergrationCode, changes the JSON keys
 * that readers and tests use.
 */
package webapi.beans;

import java.util.List;

/**
 * 安卓包信息。
 */
public class AndroidPackageInfo {

    /**
     * Set-only, like every field below versionName; these are read only through serialization.
     */
    private String fileName;
    private String packageName;
    private String versionCode;
    private String versionName;
    /**
     * SDK levels are kept as strings, e.g. "19".
     */
    private String minSdkVersion;
    private String targetSdkVersion;
    private String gameEngaine;
    private String platform;
    private boolean soCorrect;
    private int mainIntergrationCode;
    /**
     * The setter keeps the caller's list itself, not a copy, so later changes to that list show up
     * here.
     */
    private List<String> permissions;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMinSdkVersion(String minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }

    public void setTargetSdkVersion(String targetSdkVersion) {
        this.targetSdkVersion = targetSdkVersion;
    }

    public void setGameEngaine(String gameEngaine) {
        this.gameEngaine = gameEngaine;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSoCorrect(boolean soCorrect) {
        this.soCorrect = soCorrect;
    }

    public void setMainIntergrationCode(int mainIntergrationCode) {
        this.mainIntergrationCode = mainIntergrationCode;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
