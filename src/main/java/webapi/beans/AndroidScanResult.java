/*
 * Root of an Android scan report: package info plus lists of ad SDKs, other SDKs and violations.
 * The setters store the given objects as they are and there are no getters, so the content is read
 * by serializing the whole object, as the tests do with Gson.
 */
package webapi.beans;

import java.util.List;

/**
 * 安卓扫描结果：包信息、广告 SDK、普通 SDK 和违规项。
 */
public class AndroidScanResult {

    private AndroidPackageInfo packageInfo;
    private List<AdSdkInfo> adSdkItems;
    private List<NormalSdkInfo> normalSdkItems;
    private List<InvalidItemInfo> invalidItems;

    public void setPackageInfo(AndroidPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public void setAdSdkItems(List<AdSdkInfo> adSdkItems) {
        this.adSdkItems = adSdkItems;
    }

    public void setNormalSdkItems(List<NormalSdkInfo> normalSdkItems) {
        this.normalSdkItems = normalSdkItems;
    }

    public void setInvalidItems(List<InvalidItemInfo> invalidItems) {
        this.invalidItems = invalidItems;
    }
}
