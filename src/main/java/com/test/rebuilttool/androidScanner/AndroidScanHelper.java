/*
 * Holds the one AndroidScanResultBean being filled during a scan and turns the scanner's raw
 * findings into its fields. onStart swaps in a fresh bean, so it must run before a new APK is
 * scanned or the results of two scans mix. ApkScannerHelper's static methods write into the same
 * bean through getCurrentResultBean, and getScanResult reads it back as text.
 */
package com.test.rebuilttool.androidScanner;

import com.test.rebuilttool.beans.AndroidScanResultBean;
import com.test.rebuilttool.beans.ManifestBean;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 保存一次安卓扫描的结果。onStart 开始新的一次扫描。
 */
public class AndroidScanHelper {

    /**
     * Starts non-null so getters work even if onStart was never called.
     */
    private AndroidScanResultBean currentResultBean = new AndroidScanResultBean();

    public void onStart() {
        currentResultBean = new AndroidScanResultBean();
    }

    public AndroidScanResultBean getCurrentResultBean() {
        return currentResultBean;
    }

    public void setManifestBean(ManifestBean manifestBean) {
        currentResultBean.setManifestBean(manifestBean);
    }

    /**
     * @param soFiles 每个 ABI 目录下的 so 文件名。各 ABI 的 so 相同时才算正确；没有 so 的包是
     *                纯 Java 工程，平台记为 studio。
     */
    public void setSoFiles(Map<String, List<String>> soFiles) {
        // Lists compare by content, so identical lists across ABIs collapse to one set entry.
        // {arm64-v8a:[a.so,b.so], armeabi-v7a:[a.so]} gives 2 entries and false. An empty map
        // gives 0 and true. The lists need the same order to match, which checkSoFile's sorting
        // provides.
        currentResultBean.setSoCorrect(new HashSet<>(soFiles.values()).size() <= 1);
        if (soFiles.isEmpty()) {
            currentResultBean.setPlatform("studio");
        }
    }

    /**
     * 由 so 文件名判断游戏引擎，例如 libunity.so 为 Unity。
     */
    public void setGameEngine(Map<String, List<String>> soFiles) {
        // Takes the first library that names an engine, in map order (ABI name order for a
        // TreeMap). If none matches, the engine stays as it was, null in a fresh bean.
        for (List<String> libs : soFiles.values()) {
            for (String lib : libs) {
                String engine = ApkScannerHelper.engineOf(lib);
                if (!engine.isEmpty()) {
                    currentResultBean.setGameEngine(engine);
                    return;
                }
            }
        }
    }

    /**
     * 可读的扫描摘要。
     */
    public String getScanResult() {
        AndroidScanResultBean bean = currentResultBean;
        StringBuilder sb = new StringBuilder();
        // Needs a non-null ManifestBean; the bean's default supplies one. Null versions print as
        // "null".
        sb.append("package: ").append(bean.getManifestBean().getPkgName())
                .append(" ").append(bean.getVersionName()).append(" (").append(bean.getVersionCode()).append(")\n");
        sb.append("engine: ").append(bean.getGameEngine()).append(", so correct: ").append(bean.isSoCorrect()).append("\n");
        sb.append("main mediation: ").append(bean.getMainIntergration()).append("\n");
        // Lists also hold keywords that were not found, so only present ones are printed.
        for (AndroidScanResultBean.SdkInfo info : bean.getValidSdkInfoList()) {
            if (info.isKeyClassExisted()) {
                sb.append("sdk: ").append(info.getName()).append(" ").append(info.getVerName()).append("\n");
            }
        }
        for (AndroidScanResultBean.SdkInfo info : bean.getInvalidSdkInfoList()) {
            if (info.isKeyClassExisted()) {
                sb.append("invalid sdk: ").append(info.getName()).append(" ").append(info.getFilePath()).append("\n");
            }
        }
        for (AndroidScanResultBean.SearchContentResult result : bean.getSearchContentResults()) {
            if (result.isContentExisted()) {
                sb.append("content: ").append(result.getDescripton()).append(" ").append(result.getFileAbsoultePath()).append("\n");
            }
        }
        for (AndroidScanResultBean.SearcFileResult result : bean.getSearcFileResults()) {
            if (result.isFileExisted()) {
                sb.append("file: ").append(result.getFileName()).append(" ").append(result.getFileAbsoultePath()).append("\n");
            }
        }
        return sb.toString();
    }
}
