/*
 * Gson fills these fields from one entry of the JSON keyword list. Which fields matter depends on
 * type, as ApkScannerHelper.scan reads them.
 */
package com.test.rebuilttool.beans;

import webapi.beans.InvalidItemInfo;

/**
 * 关键字文件（default_android_keyword.json）中的一项。type 为：
 * sdk（按 keyClass 查找 smali 类，versionField 为版本号所在的字符串常量，位于 versionClass，缺省为 keyClass）、
 * trace（统计 SDK，同 sdk）、content（在解编后的文件中查找 content 文本）、file（查找名为 file 的文件）。
 * invalidType 为 SDK 或 OTHER 的项是违规项。
 */
public class AndroidScanKeyWord {

    /**
     * One of sdk, trace, content or file; scan rejects any other value.
     */
    private String type;
    private String name;
    private String description;
    private int code;
    private boolean adSdk;
    private String keyClass;
    /**
     * Optional; getVersionClass falls back to keyClass when it is absent.
     */
    private String versionClass;
    /**
     * When null, no version is read for an sdk or trace keyword.
     */
    private String versionField;
    /**
     * Matched as a substring of single lines, so text that spans a line break is not found.
     */
    private String content;
    /**
     * Compared with the bare file name, never with a path.
     */
    private String file;
    /**
     * For sdk entries, SDK selects the invalid list. Content and file results only carry it.
     */
    private InvalidItemInfo.InvalidType invalidType;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getCode() {
        return code;
    }

    public boolean isAdSdk() {
        return adSdk;
    }

    public String getKeyClass() {
        return keyClass;
    }

    public String getVersionClass() {
        // Lets an entry give versionField alone when the version constant sits in the key class
        // itself.
        return versionClass != null ? versionClass : keyClass;
    }

    public String getVersionField() {
        return versionField;
    }

    public String getContent() {
        return content;
    }

    public String getFile() {
        return file;
    }

    public InvalidItemInfo.InvalidType getInvalidType() {
        return invalidType;
    }
}
