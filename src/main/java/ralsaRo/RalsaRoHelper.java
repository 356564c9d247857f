/*
 * Scans an iOS package in two calls that share instance state and must run in order. scanIpa
 * collects the Podfile.lock pods, unpacks the ipa, copies its Info.plist to workDir and records
 * which keywords occur in which app files. getiOSScanResult then reads an Info.plist, lists the
 * reference SKAdNetwork ids the app lacks, and returns them with copies of the pods and hits. The
 * setters must run first, and each new scanIpa clears the previous scan's data.
 */
package ralsaRo;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.test.rebuilttool.listener.MainLoggerListener;
import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.utils.MTUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import webapi.beans.IosScanResult;

/**
 * iOS 包扫描：解压 ipa，读取 Podfile.lock 中的 SDK，在应用文件中查找关键字，并比对 SKAdNetwork id。
 */
public class RalsaRoHelper {

    // Podfile.lock 的 PODS 段中顶层的一项，例如 "  - AppLovinSDK (11.8.2):"
    private static final Pattern POD = Pattern.compile("^  - \"?([^\" ]+) \\(([^)]*)\\)");

    private String lockFileName;
    private String originSkIDPath;
    private String iosKeywordPathForWeb;
    private MainLoggerListener loggerListener;
    /**
     * Pod name to version in file order; a repeated name keeps the last version.
     */
    private final Map<String, String> pods = new LinkedHashMap<>();
    /**
     * Keyword to app-relative paths; keywords with no hit have no key.
     */
    private final Map<String, List<String>> keywordHits = new LinkedHashMap<>();

    public void setLockFileName(String lockFileName) {
        this.lockFileName = lockFileName;
    }

    public void setOriginSkIDPath(String originSkIDPath) {
        this.originSkIDPath = originSkIDPath;
    }

    public void setIosKeywordPathForWeb(String iosKeywordPathForWeb) {
        this.iosKeywordPathForWeb = iosKeywordPathForWeb;
    }

    public void setLoggerListener(MainLoggerListener loggerListener) {
        this.loggerListener = loggerListener;
    }

    private void log(String msg) {
        if (loggerListener != null) {
            loggerListener.updateLog(msg);
        }
    }

    /**
     * 把 ipa 解压到 workDir 下与 ipa 同名的目录，并把应用的 Info.plist 复制为 workDir/Info.plist。
     *
     * @param isWeb 为 true 时使用 setIosKeywordPathForWeb 给出的关键字文件，否则使用工具目录中的 default_ios_keywords
     */
    public void scanIpa(String ipaPath, boolean isWeb, String workDir) throws IOException {
        pods.clear();
        keywordHits.clear();
        log("read Podfile.lock: " + lockFileName);
        boolean inPods = false;
        for (String line : Files.readAllLines(new File(lockFileName).toPath(), StandardCharsets.UTF_8)) {
            // Only unindented lines switch sections, so inPods turns on at PODS: and off at the
            // next top-level key such as DEPENDENCIES:.
            if (!line.startsWith(" ")) {
                inPods = line.startsWith("PODS:");
            }
            Matcher m = POD.matcher(line);
            // The pattern needs exactly two leading spaces and a parenthesised version, so '  -
            // Foo (1.2):' stores Foo → 1.2, while four-space nested requirements and bare '  -
            // Foo' lines are skipped.
            if (inPods && m.find()) {
                pods.put(m.group(1), m.group(2));
            }
        }

        File ipa = new File(ipaPath);
        File unzipped = MTUtils.unZipDir(ipa, workDir);
        // Clearing the target first keeps files from an earlier unzip of the same name out of the
        // walk.
        MTUtils.deleteDir(unzipped);
        log("unzip ipa: " + ipaPath);
        MTUtils.unZipFiles(ipa, workDir);
        File[] apps = new File(unzipped, "Payload").listFiles(f -> f.isDirectory() && f.getName().endsWith(".app"));
        if (apps == null || apps.length == 0) {
            throw new IOException("no Payload/*.app in " + ipaPath);
        }
        // With several .app folders the first one listed is used; listFiles gives no defined
        // order.
        File app = apps[0];
        Files.copy(new File(app, "Info.plist").toPath(), new File(workDir, "Info.plist").toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        // The bin dir string is concatenated directly, so it must end with a separator.
        String keywordPath = isWeb ? iosKeywordPathForWeb : DirManager.getInstance().getCurrBinDir() + "default_ios_keywords";
        // Lines are trimmed and blank ones dropped; a duplicated keyword adds each path twice to
        // its list.
        List<String> keywords = Files.readAllLines(new File(keywordPath).toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(k -> !k.isEmpty()).collect(Collectors.toList());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(app.toPath())) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            // ISO-8859-1 keeps every byte, so ASCII keywords are found in binaries too
            String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
            for (String keyword : keywords) {
                if (text.contains(keyword)) {
                    // Stored relative to the .app folder, e.g. .../Sample.app/Frameworks/A gives
                    // Frameworks/A.
                    keywordHits.computeIfAbsent(keyword, k -> new ArrayList<>()).add(app.toPath().relativize(file).toString());
                }
            }
        }
        log("pods: " + pods + ", keyword hits: " + keywordHits.keySet());
    }

    /**
     * @param infoPlistPath 应用的 Info.plist（scanIpa 复制到工作目录的那份）
     * @return 应用信息、SDK、与原始 plist 相比缺少的 SKAdNetwork id、关键字命中
     */
    public IosScanResult getiOSScanResult(String infoPlistPath) {
        String bundleId = null;
        String version = null;
        List<String> missing = new ArrayList<>();
        try {
            // Any parse error or non-dictionary root lands in the catch; values read before the
            // failure are kept and the rest stay null or empty.
            NSDictionary info = (NSDictionary) PropertyListParser.parse(new File(infoPlistPath));
            bundleId = string(info, "CFBundleIdentifier");
            version = string(info, "CFBundleShortVersionString");
            // Both id sets are lowercased, so the match ignores case, and missing ids follow
            // reference-file order without duplicates.
            Set<String> appIds = skAdNetworkIds(info);
            for (String id : skAdNetworkIds((NSDictionary) PropertyListParser.parse(new File(originSkIDPath)))) {
                if (!appIds.contains(id)) {
                    missing.add(id);
                }
            }
        } catch (Exception e) {
            log("read plist failed: " + e);
        }
        // The copies keep this result stable when a later scanIpa clears the maps.
        return new IosScanResult(bundleId, version, new LinkedHashMap<>(pods), missing, new LinkedHashMap<>(keywordHits));
    }

    private static String string(NSDictionary dict, String key) {
        NSObject value = dict.objectForKey(key);
        return value == null ? null : value.toJavaObject().toString();
    }

    private static Set<String> skAdNetworkIds(NSDictionary plist) {
        Set<String> ids = new LinkedHashSet<>();
        NSObject items = plist.objectForKey("SKAdNetworkItems");
        // An absent or non-array SKAdNetworkItems gives an empty set.
        if (items instanceof NSArray) {
            for (NSObject item : ((NSArray) items).getArray()) {
                String id = string((NSDictionary) item, "SKAdNetworkIdentifier");
                if (id != null) {
                    ids.add(id.toLowerCase());
                }
            }
        }
        return ids;
    }
}
