/*
 * Reads facts out of an apktool output directory for one scan: apktool.yml values, manifest
 * fields, native libraries per ABI, the main ad mediation and keyword hits. Each step is a static
 * call that either writes into the AndroidScanHelper's current result bean or returns a value that
 * fits its setters (a ManifestBean for setManifestBean, the ABI map for setSoFiles and
 * setGameEngine). Classes are located as .smali files under every smali* directory. Text is read
 * as UTF-8 lines, and a missing or unreadable file counts as empty. A JSON keyword list parsed
 * with Gson drives scan.
 */
package com.test.rebuilttool.androidScanner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.test.rebuilttool.beans.AndroidScanKeyWord;
import com.test.rebuilttool.beans.AndroidScanResultBean;
import com.test.rebuilttool.beans.ManifestBean;
import com.test.rebuilttool.beans.TraceSDKInfo;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import webapi.beans.InvalidItemInfo;

/**
 * 扫描 apktool 解编后的目录：apktool.yml、Manifest、so 文件、主聚合和关键字。
 */
public class ApkScannerHelper {

    // 名称中的片段（小写）与引擎，用于 so 文件名和启动 Activity 名
    private static final String[][] ENGINES = {{"unity", "Unity"}, {"cocos", "Cocos"}, {"ue4", "Unreal"}};

    // 主聚合与其关键类，按此顺序取第一个存在的
    private static final String[][] MAIN_NETS = {
            {AndroidAdConst.MAX_NET, "com/applovin/mediation/MaxAdFormat"},
            {AndroidAdConst.IronSource_NET, "com/ironsource/mediationsdk/IronSource"},
            {AndroidAdConst.MOPUB_NET, "com/mopub/common/MoPub"}};

    /**
     * Returns the first ENGINES entry whose fragment occurs in the lowercased name, for example
     * "libcocos2dcpp.so" gives "Cocos". Null or no match gives "", which callers test with
     * isEmpty.
     */
    static String engineOf(String name) {
        String lower = name == null ? "" : name.toLowerCase();
        for (String[] engine : ENGINES) {
            if (lower.contains(engine[0])) {
                return engine[1];
            }
        }
        return "";
    }

    /**
     * 从 apktool.yml 读取文件名、min/target SDK、versionCode 和 versionName。
     */
    public static void readYmlInfo(String destPath, AndroidScanHelper helper) {
        AndroidScanResultBean bean = helper.getCurrentResultBean();
        // A missing apktool.yml reads as no lines, so the bean stays unchanged.
        for (String line : readLines(new File(destPath, "apktool.yml").toPath())) {
            // Splits at the first colon plus whitespace and trims first, so nested keys match too:
            // "  versionCode: '42'" gives key "versionCode" and, after removing quotes, value
            // "42".
            String[] kv = line.trim().split(":\\s*", 2);
            String value = kv.length < 2 ? "" : kv[1].replace("'", "");
            switch (kv[0]) {
                case "apkFileName" -> bean.setApkFileName(value);
                case "minSdkVersion" -> bean.setMinSdkVersion(value);
                case "targetSdkVersion" -> bean.setTargetSdkVersion(value);
                case "versionCode" -> bean.setVersionCode(value);
                case "versionName" -> bean.setVersionName(value);
                default -> {
                }
            }
        }
    }

    /**
     * 读取包名、启动 Activity、权限、Admob app id、AppLovin sdk key、是否配置了
     * networkSecurityConfig，以及启动 Activity 名所指的引擎。
     */
    public static ManifestBean checkManifest(String destPath) {
        ManifestBean bean = new ManifestBean();
        try {
            // The default factory is not namespace-aware, so "android:name" is looked up as a
            // literal qualified attribute name, as apktool writes it.
            Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(destPath, "AndroidManifest.xml")).getDocumentElement();
            bean.setPkgName(manifest.getAttribute("package"));
            for (Element e : elements(manifest, "uses-permission")) {
                bean.getPermissions().add(e.getAttribute("android:name"));
            }
            for (Element e : elements(manifest, "meta-data")) {
                String name = e.getAttribute("android:name");
                if ("com.google.android.gms.ads.APPLICATION_ID".equals(name)) {
                    bean.setAdmobAppId(e.getAttribute("android:value"));
                } else if ("applovin.sdk.key".equals(name)) {
                    bean.setApplovinKey(e.getAttribute("android:value"));
                }
            }
            // If several application elements existed, the last one would decide.
            for (Element e : elements(manifest, "application")) {
                bean.setNetWorkSecurityConfigured(e.hasAttribute("android:networkSecurityConfig"));
            }
            // The launcher is the first intent-filter whose actions include MAIN and whose
            // categories include LAUNCHER; its parent element (the activity) supplies the name.
            for (Element filter : elements(manifest, "intent-filter")) {
                if (names(filter, "action").contains("android.intent.action.MAIN")
                        && names(filter, "category").contains("android.intent.category.LAUNCHER")) {
                    bean.setMainActivityName(((Element) filter.getParentNode()).getAttribute("android:name"));
                    break;
                }
            }
            // Runs even when no launcher was found; engineOf(null) then gives "".
            bean.setEngineNameFromActivityName(engineOf(bean.getMainActivityName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * @return 每个 ABI（lib 下的目录名）对应的 so 文件名，按名称排序
     */
    public static Map<String, List<String>> checkSoFile(String destPath) {
        Map<String, List<String>> soFiles = new TreeMap<>();
        // A missing lib directory gives null, which becomes an empty map; setSoFiles then treats
        // the app as having no native code.
        File[] abis = new File(destPath, "lib").listFiles(File::isDirectory);
        for (File abi : abis != null ? abis : new File[0]) {
            List<String> libs = new ArrayList<>(Arrays.asList(abi.list((dir, name) -> name.endsWith(".so"))));
            // Sorting makes equal sets of libraries compare equal in setSoFiles.
            Collections.sort(libs);
            soFiles.put(abi.getName(), libs);
        }
        return soFiles;
    }

    public static void scanMainNet(String destPath, AndroidScanHelper helper) {
        // MAIN_NETS order sets priority. An APK containing both the MAX and ironSource classes
        // reports MAX. If none is found, the field stays unset.
        for (String[] net : MAIN_NETS) {
            if (findClass(destPath, net[1]) != null) {
                helper.getCurrentResultBean().setMainIntergration(net[0]);
                return;
            }
        }
    }

    public static List<AndroidScanKeyWord> generateAndroidKeywordList(String keywordPath) {
        try (Reader reader = Files.newBufferedReader(new File(keywordPath).toPath(), StandardCharsets.UTF_8)) {
            // Gson fills the private fields reflectively; an I/O failure, including a missing
            // file, is rethrown unchecked.
            return new Gson().fromJson(reader, new TypeToken<List<AndroidScanKeyWord>>() {
            }.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 逐个关键字查找：sdk/trace 查关键类并读取版本，content 在所有文件中查找文本（每个文件记下
     * 第一处命中的行），file 按文件名查找。没有命中的关键字也记一条“不存在”的结果。
     */
    public static void scan(List<AndroidScanKeyWord> keyWords, String destPath, AndroidScanHelper helper) {
        // Runs in two phases. First, sdk and trace keywords are resolved directly by class lookup.
        // Then content and file keywords are collected and checked in a single walk over every
        // file. Each keyword that never matched is recorded as absent at the end.
        AndroidScanResultBean bean = helper.getCurrentResultBean();
        List<AndroidScanKeyWord> contentKeys = new ArrayList<>();
        List<AndroidScanKeyWord> fileKeys = new ArrayList<>();
        for (AndroidScanKeyWord key : keyWords) {
            switch (key.getType()) {
                case "sdk", "trace" -> {
                    File keyFile = findClass(destPath, key.getKeyClass());
                    // Versions are read only when the key class exists.
                    String ver = keyFile == null ? null : readVersion(destPath, key);
                    if ("trace".equals(key.getType())) {
                        // Each trace keyword replaces the previous result, so the last one in the
                        // list wins.
                        bean.setTraceSDK(new TraceSDKInfo(keyFile != null, ver));
                    } else {
                        AndroidScanResultBean.SdkInfo info = new AndroidScanResultBean.SdkInfo(key.getName(),
                                key.getDescription(), key.getCode(), key.isAdSdk(), keyFile != null,
                                keyFile == null ? null : keyFile.getAbsolutePath(), ver);
                        (key.getInvalidType() == InvalidItemInfo.InvalidType.SDK
                                ? bean.getInvalidSdkInfoList() : bean.getValidSdkInfoList()).add(info);
                    }
                }
                case "content" -> contentKeys.add(key);
                case "file" -> fileKeys.add(key);
                // Throwing here leaves the results of earlier keywords already added to the bean.
                default -> throw new IllegalArgumentException("unknown keyword type: " + key.getType());
            }
        }
        // Skips the full directory walk when no keyword needs it.
        if (contentKeys.isEmpty() && fileKeys.isEmpty()) {
            return;
        }
        // Keywords do not define equals, so this set matches by identity, which works because the
        // same objects are reused below.
        Set<AndroidScanKeyWord> hits = new HashSet<>();
        for (Path path : allFiles(destPath)) {
            for (AndroidScanKeyWord key : fileKeys) {
                // An exact file-name match. The same keyword can match in several directories and
                // then adds one result per file.
                if (path.getFileName().toString().equals(key.getFile())) {
                    // Only files ending in .version have their whole contents, joined and trimmed,
                    // kept as the version.
                    String version = key.getFile().endsWith(".version") ? String.join("", readLines(path)).trim() : null;
                    bean.getSearcFileResults().add(new AndroidScanResultBean.SearcFileResult(key.getName(),
                            key.getCode(), key.getInvalidType(), true, path.toString(), version));
                    hits.add(key);
                }
            }
            // Reads each file, binary ones included, only when content keywords exist.
            List<String> lines = contentKeys.isEmpty() ? List.of() : readLines(path);
            for (AndroidScanKeyWord key : contentKeys) {
                for (String line : lines) {
                    if (line.contains(key.getContent())) {
                        bean.getSearchContentResults().add(new AndroidScanResultBean.SearchContentResult(
                                key.getDescription(), key.getCode(), key.getContent(), key.getInvalidType(),
                                true, path.toString(), line.trim()));
                        hits.add(key);
                        // Records at most one line per keyword per file, though a keyword can
                        // still hit many files.
                        break;
                    }
                }
            }
        }
        for (AndroidScanKeyWord key : fileKeys) {
            if (!hits.contains(key)) {
                bean.getSearcFileResults().add(new AndroidScanResultBean.SearcFileResult(key.getName(),
                        key.getCode(), key.getInvalidType(), false, null, null));
            }
        }
        for (AndroidScanKeyWord key : contentKeys) {
            if (!hits.contains(key)) {
                bean.getSearchContentResults().add(new AndroidScanResultBean.SearchContentResult(
                        key.getDescription(), key.getCode(), key.getContent(), key.getInvalidType(), false, null, ""));
            }
        }
    }

    /**
     * 在 smali、smali_classesN 等目录中查找类，classPath 形如 com/example/Foo。
     */
    private static File findClass(String destPath, String classPath) {
        // Matches smali, smali_classes2 and the like. listFiles gives no defined order, so if a
        // class exists in more than one of them, any copy may be returned.
        File[] dirs = new File(destPath).listFiles(f -> f.isDirectory() && f.getName().startsWith("smali"));
        for (File dir : dirs != null ? dirs : new File[0]) {
            File file = new File(dir, classPath + ".smali");
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * 版本号为 versionClass 中名为 versionField 的字符串常量，smali 中形如
     * .field public static final VERSION:Ljava/lang/String; = "11.5.0"
     */
    private static String readVersion(String destPath, AndroidScanKeyWord key) {
        // Without a versionField there is nothing to look for. getVersionClass falls back to
        // keyClass.
        File file = key.getVersionField() == null ? null : findClass(destPath, key.getVersionClass());
        if (file == null) {
            return null;
        }
        for (String line : readLines(file.toPath())) {
            line = line.trim();
            int start = line.indexOf("= \"");
            // The field name is matched between a space and a colon, so "VERSION" does not match
            // "SDK_VERSION:". The quoted value runs from after '= "' to the last quote on the
            // line.
            if (line.startsWith(".field") && line.contains(" " + key.getVersionField() + ":") && start > 0) {
                return line.substring(start + 3, line.lastIndexOf('"'));
            }
        }
        return null;
    }

    private static List<Path> allFiles(String destPath) {
        try (Stream<Path> walk = Files.walk(new File(destPath).toPath())) {
            // Sorted paths give the keyword results a stable order from run to run.
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * 以 UTF-8 读取所有行，无法解码的字节被替换；文件不存在或读取失败时为空。
     */
    private static List<String> readLines(Path path) {
        try {
            // split drops trailing empty strings, and \r?\n handles both Windows and Unix line
            // ends.
            return Arrays.asList(new String(Files.readAllBytes(path), StandardCharsets.UTF_8).split("\\r?\\n"));
        } catch (IOException e) {
            return List.of();
        }
    }

    private static List<Element> elements(Element root, String tag) {
        // Searches all descendants, not just direct children, in document order.
        NodeList nodes = root.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static List<String> names(Element root, String tag) {
        // A missing android:name reads as "" under DOM's getAttribute rules, not null.
        return elements(root, tag).stream().map(e -> e.getAttribute("android:name")).collect(Collectors.toList());
    }
}
