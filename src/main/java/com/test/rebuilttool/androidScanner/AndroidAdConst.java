/*
 * Names of the main ad mediations, matched against the keyword file's SDK names.
 */
package com.test.rebuilttool.androidScanner;

/**
 * 主聚合的名称，与关键字文件中对应 SDK 的 name 一致。
 */
public class AndroidAdConst {

    public static final String MAX_NET = "MAX";
    public static final String MOPUB_NET = "MoPub";
    public static final String MS_NET = "MS";
    public static final String IronSource_NET = "ironSource";
}
