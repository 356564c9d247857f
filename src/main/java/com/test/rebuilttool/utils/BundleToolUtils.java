/*
 * Wraps bundletool and zip rewriting for Android App Bundles. getApkPathFromAab runs bundletool in
 * a child JVM and extracts the universal APK from its .apks output, using findOnPath to supply
 * aapt2. removeAllNodeWithPre copies a bundle without the entries under a name prefix. No state is
 * shared, and I/O failures print a stack trace and return "" or null instead of throwing.
 */
package com.test.rebuilttool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * aab 相关的工具方法，转换时调用 bundletool。
 */
public class BundleToolUtils {

    private static final String BUNDLETOOL_MAIN = "com.android.tools.build.bundletool.BundleToolMain";

    /**
     * 用 bundletool build-apks --mode=universal 把 aab 转成一个通用 apk，解压到 tmpsDir 并返回其路径；
     * 失败时返回 ""。bundletool 由其 jar 与同目录下的依赖 jar 启动；PATH 中有 aapt2 时传给 --aapt2，
     * 否则用 bundletool 自带的。
     */
    public static String getApkPathFromAab(String aabPath, String tmpsDir, String keystorePath, String bundleJarPath) {
        // Base name for both outputs, e.g. game.aab gives tmpsDir/game.apks and
        // tmpsDir/game_universal.apk.
        String name = new File(aabPath).getName().replace(".aab", "");
        File apks = new File(tmpsDir, name + ".apks");
        File apk = new File(tmpsDir, name + "_universal.apk");
        File bundleJar = new File(bundleJarPath);
        List<String> cmd = new ArrayList<>(List.of("java", "-cp",
                bundleJar.getAbsolutePath() + File.pathSeparator + bundleJar.getAbsoluteFile().getParent() + File.separator + "*",
                BUNDLETOOL_MAIN, "build-apks", "--bundle=" + aabPath, "--output=" + apks, "--mode=universal",
                "--overwrite", "--ks=" + keystorePath, "--ks-key-alias=key", "--ks-pass=pass:KEYSTORE_PASSWORD"));
        String aapt2 = findOnPath("aapt2");
        if (aapt2 != null) {
            cmd.add("--aapt2=" + aapt2);
        }
        try {
            // Merging stderr into stdout lets one read drain the child, and reading before waitFor
            // keeps it from blocking on a full pipe.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            System.out.print(new String(p.getInputStream().readAllBytes()));
            if (p.waitFor() != 0) {
                return "";
            }
            // Universal mode writes an .apks zip whose universal.apk entry is the result; an
            // earlier file of the same name is replaced.
            try (ZipFile zip = new ZipFile(apks); InputStream in = zip.getInputStream(zip.getEntry("universal.apk"))) {
                Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return apk.getAbsolutePath();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return "";
        } finally {
            apks.delete();
        }
    }

    /**
     * 复制 aab，去掉名称以 prefix 开头的条目。副本与原文件同名，放在新的临时目录中。
     *
     * @return 副本路径，失败时为 null
     */
    public static String removeAllNodeWithPre(String aabPath, String prefix) {
        try {
            File out = new File(Files.createTempDirectory("aab").toFile(), new File(aabPath).getName());
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(aabPath));
                 ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // The prefix is matched against the full entry path, so "base/lib/" drops
                    // base/lib/x86/a.so but keeps base/dex/classes.dex; an empty prefix drops
                    // every entry.
                    if (!entry.getName().startsWith(prefix)) {
                        zos.putNextEntry(new ZipEntry(entry.getName()));
                        zis.transferTo(zos);
                        zos.closeEntry();
                    }
                }
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String findOnPath(String tool) {
        // Directories are tried in PATH order and the first executable match wins; the name is
        // tested as given, with no extension added.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File file = new File(dir, tool);
            if (file.canExecute()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }
}
