/*
 * Result of one iOS scan, set once by the constructor and read through getters. The collections
 * are stored and returned as passed, so changing a returned map or list changes this result;
 * getiOSScanResult hands in fresh copies.
 */
package webapi.beans;

import java.util.List;
import java.util.Map;

/**
 * iOS 扫描结果：应用信息、Podfile.lock 中的 SDK 及版本、缺少的 SKAdNetwork id、关键字命中的文件。
 */
public class IosScanResult {

    private final String bundleId;
    private final String version;
    private final Map<String, String> sdks;
    /**
     * Reference ids absent from the app, lowercased, in reference-plist order.
     */
    private final List<String> missingSkAdNetworkIds;
    private final Map<String, List<String>> keywordHits;

    public IosScanResult(String bundleId, String version, Map<String, String> sdks,
                         List<String> missingSkAdNetworkIds, Map<String, List<String>> keywordHits) {
        this.bundleId = bundleId;
        this.version = version;
        this.sdks = sdks;
        this.missingSkAdNetworkIds = missingSkAdNetworkIds;
        this.keywordHits = keywordHits;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, String> getSdks() {
        return sdks;
    }

    public List<String> getMissingSkAdNetworkIds() {
        return missingSkAdNetworkIds;
    }

    public Map<String, List<String>> getKeywordHits() {
        return keywordHits;
    }
}
