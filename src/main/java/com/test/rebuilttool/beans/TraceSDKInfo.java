/*
 * An immutable result for the trace keyword: whether its key class exists and its version, or
 * null.
 */
package com.test.rebuilttool.beans;

/**
 * 统计 SDK（TASDK）的扫描结果：主类是否存在，以及版本号。
 */
public class TraceSDKInfo {

    private final boolean mainKeyClassExisted;
    private final String verName;

    public TraceSDKInfo(boolean mainKeyClassExisted, String verName) {
        this.mainKeyClassExisted = mainKeyClassExisted;
        this.verName = verName;
    }

    public boolean isMainKeyClassExisted() {
        return mainKeyClassExisted;
    }

    public String getVerName() {
        return verName;
    }
}
