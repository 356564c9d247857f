/*
 * Manifest facts filled by ApkScannerHelper.checkManifest. When parsing fails partway, the fields
 * read so far are kept and the rest stay at their defaults.
 */
package com.test.rebuilttool.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * 从解编后的 AndroidManifest.xml 读取的信息。
 */
public class ManifestBean {

    /**
     * "" when the manifest has no package attribute, because DOM returns "" for missing
     * attributes.
     */
    private String pkgName;
    /**
     * Null when no intent-filter has both MAIN and LAUNCHER.
     */
    private String mainActivityName;
    /**
     * An engine name derived from the launcher activity name; "" when no engine fragment matches.
     */
    private String engineNameFromActivityName;
    /**
     * Mutable; checkManifest adds one android:name per uses-permission element.
     */
    private List<String> permissions = new ArrayList<>();
    /**
     * Null when the manifest has no matching meta-data entry.
     */
    private String admobAppId;
    private String applovinKey;
    /**
     * True only if the application element has android:networkSecurityConfig.
     */
    private boolean netWorkSecurityConfigured;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getMainActivityName() {
        return mainActivityName;
    }

    public void setMainActivityName(String mainActivityName) {
        this.mainActivityName = mainActivityName;
    }

    public String getEngineNameFromActivityName() {
        return engineNameFromActivityName;
    }

    public void setEngineNameFromActivityName(String engineNameFromActivityName) {
        this.engineNameFromActivityName = engineNameFromActivityName;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getAdmobAppId() {
        return admobAppId;
    }

    public void setAdmobAppId(String admobAppId) {
        this.admobAppId = admobAppId;
    }

    public String getApplovinKey() {
        return applovinKey;
    }

    public void setApplovinKey(String applovinKey) {
        this.applovinKey = applovinKey;
    }

    public boolean isNetWorkSecurityConfigured() {
        return netWorkSecurityConfigured;
    }

    public void setNetWorkSecurityConfigured(boolean netWorkSecurityConfigured) {
        this.netWorkSecurityConfigured = netWorkSecurityConfigured;
    }
}
