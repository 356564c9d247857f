/*
 * Collects every finding of one Android scan in one mutable object. Scalar fields are set through
 * setters. The four result lists are final and are filled by adding to the lists their getters
 * return, so they only grow during a scan. Found and not-found keywords share the same lists and
 * are told apart by each entry's existed flag.
 */
package com.test.rebuilttool.beans;

import java.util.ArrayList;
import java.util.List;

import webapi.beans.InvalidItemInfo;

/**
 * 一次安卓扫描的全部发现，由 AndroidScanHelper 和 ApkScannerHelper 填写。
 */
public class AndroidScanResultBean {

    private String apkFileName;
    private String minSdkVersion;
    private String targetSdkVersion;
    private String versionCode;
    private String versionName;
    /**
     * Non-null by default so getScanResult can read the package before a manifest has been set.
     */
    private ManifestBean manifestBean = new ManifestBean();
    private String gameEngine;
    /**
     * Only set to "studio" for an APK without native libraries; otherwise null.
     */
    private String platform;
    /**
     * True until setSoFiles compares the ABIs, so an unscanned bean reports correct libraries.
     */
    private boolean soCorrect = true;
    /**
     * The first MAIN_NETS name whose class was found; null when none was.
     */
    private String mainIntergration;
    /**
     * Defaults to "not found" so the value is never null, even when the keyword list has no trace
     * entry.
     */
    private TraceSDKInfo traceSDK = new TraceSDKInfo(false, null);
    /**
     * SDK keywords not marked invalid, whether found or not.
     */
    private final List<SdkInfo> validSdkInfoList = new ArrayList<>();
    /**
     * SDK keywords marked InvalidType.SDK, whether found or not.
     */
    private final List<SdkInfo> invalidSdkInfoList = new ArrayList<>();
    private final List<SearchContentResult> searchContentResults = new ArrayList<>();
    private final List<SearcFileResult> searcFileResults = new ArrayList<>();

    public String getApkFileName() {
        return apkFileName;
    }

    public void setApkFileName(String apkFileName) {
        this.apkFileName = apkFileName;
    }

    public String getMinSdkVersion() {
        return minSdkVersion;
    }

    public void setMinSdkVersion(String minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }

    public String getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public void setTargetSdkVersion(String targetSdkVersion) {
        this.targetSdkVersion = targetSdkVersion;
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

    public ManifestBean getManifestBean() {
        return manifestBean;
    }

    public void setManifestBean(ManifestBean manifestBean) {
        this.manifestBean = manifestBean;
    }

    public String getGameEngine() {
        return gameEngine;
    }

    public void setGameEngine(String gameEngine) {
        this.gameEngine = gameEngine;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isSoCorrect() {
        return soCorrect;
    }

    public void setSoCorrect(boolean soCorrect) {
        this.soCorrect = soCorrect;
    }

    public String getMainIntergration() {
        return mainIntergration;
    }

    public void setMainIntergration(String mainIntergration) {
        this.mainIntergration = mainIntergration;
    }

    public TraceSDKInfo getTraceSDK() {
        return traceSDK;
    }

    public void setTraceSDK(TraceSDKInfo traceSDK) {
        this.traceSDK = traceSDK;
    }

    public List<SdkInfo> getValidSdkInfoList() {
        // Returns the live list; callers add to it directly.
        return validSdkInfoList;
    }

    public List<SdkInfo> getInvalidSdkInfoList() {
        return invalidSdkInfoList;
    }

    public List<SearchContentResult> getSearchContentResults() {
        return searchContentResults;
    }

    public List<SearcFileResult> getSearcFileResults() {
        return searcFileResults;
    }

    /**
     * 一个 SDK 关键字的结果；filePath 为找到的关键类文件。
     */
    public static class SdkInfo {

        /**
         * The keyword's name, as printed in the scan summary.
         */
        private final String name;
        private final String description;
        private final boolean adSdk;
        /**
         * When false, filePath and verName are null.
         */
        private final boolean keyClassExisted;
        /**
         * Absolute path of the key class's .smali file.
         */
        private final String filePath;
        private int code;
        /**
         * Read from the version constant; null when absent or not configured.
         */
        private String verName;

        public SdkInfo(String name, String description, int code, boolean adSdk,
                       boolean keyClassExisted, String filePath, String verName) {
            this.name = name;
            this.description = description;
            this.code = code;
            this.adSdk = adSdk;
            this.keyClassExisted = keyClassExisted;
            this.filePath = filePath;
            this.verName = verName;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isAdSdk() {
            return adSdk;
        }

        public boolean isKeyClassExisted() {
            return keyClassExisted;
        }

        public String getFilePath() {
            return filePath;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getVerName() {
            return verName;
        }

        public void setVerName(String verName) {
            this.verName = verName;
        }
    }

    /**
     * 一个内容关键字在一个文件中的结果；content_line 为命中的那一行。
     */
    public static class SearchContentResult {

        /**
         * The keyword's description, not the matched text.
         */
        private final String descripton;
        private final int code;
        private final String content;
        private final InvalidItemInfo.InvalidType invalidType;
        /**
         * False for the single entry added for a keyword that matched nowhere.
         */
        private final boolean contentExisted;
        /**
         * Null when the content was not found.
         */
        private final String fileAbsoultePath;
        /**
         * The first matching line in that file, trimmed; "" when not found.
         */
        private final String content_line;

        public SearchContentResult(String descripton, int code, String content, InvalidItemInfo.InvalidType invalidType,
                                   boolean contentExisted, String fileAbsoultePath, String content_line) {
            this.descripton = descripton;
            this.code = code;
            this.content = content;
            this.invalidType = invalidType;
            this.contentExisted = contentExisted;
            this.fileAbsoultePath = fileAbsoultePath;
            this.content_line = content_line;
        }

        public String getDescripton() {
            return descripton;
        }

        public int getCode() {
            return code;
        }

        public String getContent() {
            return content;
        }

        public InvalidItemInfo.InvalidType getInvalidType() {
            return invalidType;
        }

        public boolean isContentExisted() {
            return contentExisted;
        }

        public String getFileAbsoultePath() {
            return fileAbsoultePath;
        }

        public String getContent_line() {
            return content_line;
        }
    }

    /**
     * 一个文件关键字的结果；fileName 为关键字的名称，version 取自 .version 文件的内容。
     */
    public static class SearcFileResult {

        /**
         * Holds the keyword's name, not the matched file's name.
         */
        private final String fileName;
        private final int code;
        private final InvalidItemInfo.InvalidType invalidType;
        /**
         * False for the single entry added for a keyword that matched no file.
         */
        private final boolean fileExisted;
        /**
         * Null when no file matched.
         */
        private final String fileAbsoultePath;
        /**
         * Only set for .version files; null otherwise.
         */
        private final String version;

        public SearcFileResult(String fileName, int code, InvalidItemInfo.InvalidType invalidType,
                               boolean fileExisted, String fileAbsoultePath, String version) {
            this.fileName = fileName;
            this.code = code;
            this.invalidType = invalidType;
            this.fileExisted = fileExisted;
            this.fileAbsoultePath = fileAbsoultePath;
            this.version = version;
        }

        public String getFileName() {
            return fileName;
        }

        public int getCode() {
            return code;
        }

        public InvalidItemInfo.InvalidType getInvalidType() {
            return invalidType;
        }

        public boolean isFileExisted() {
            return fileExisted;
        }

        public String getFileAbsoultePath() {
            return fileAbsoultePath;
        }

        public String getVersion() {
            return version;
        }
    }
}
