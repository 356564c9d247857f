/*
 * Resolves the tool's working directories and resource files from one base directory, and builds a
 * launcher jar for the system apktool. Every path is computed again on each call from
 * getCurrBinDir, so a change to MyClass.debug takes effect at once. The temp and build directories
 * are created on demand.
 */
package com.test.rebuilttool.manager;

import com.test.rebuilttool.MyClass;
import com.test.rebuilttool.utils.MTUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * 工具用到的目录与文件。资源文件（关键字、debug smali、keystore）放在 getCurrBinDir() 中。
 */
public class DirManager {

    // Debian 的 apktool 软件包安装的 jar（在 x86 和 Arm 上都使用系统的 aapt）
    private static final String DEBIAN_APKTOOL_DIR = "/usr/share/apktool";

    /**
     * An eager singleton with no state; every method derives its paths afresh.
     */
    private static final DirManager ourInstance = new DirManager();

    public static DirManager getInstance() {
        return ourInstance;
    }

    private DirManager() {
    }

    /**
     * MyClass.debug 为 true 时是项目目录（当前工作目录），否则是工具 jar 所在的目录。以分隔符结尾。
     */
    public String getCurrBinDir() {
        File dir;
        if (MyClass.debug) {
            dir = new File(System.getProperty("user.dir"));
        } else {
            try {
                // When run from a jar, the code source is the jar file and its parent is used.
                // When run from a class directory, that directory is used as is.
                dir = new File(DirManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            if (dir.isFile()) {
                dir = dir.getParentFile();
            }
        }
        // The trailing separator lets callers append file names directly.
        return dir.getAbsolutePath() + File.separator;
    }

    // 解编目录
    public String getTempDir() {
        return dirUnderBin("temp");
    }

    // 回编后的 apk 目录
    public String getBuildDir() {
        return dirUnderBin("build");
    }

    public String getDebugKeyStorePath() {
        return getCurrBinDir() + "debug.keystore";
    }

    public String getRecycleViewResPath() {
        return getCurrBinDir() + "recyclerview";
    }

    private String dirUnderBin(String name) {
        String path = getCurrBinDir() + name + File.separator;
        // Creates the directory on every call, so callers always get an existing directory.
        MTUtils.createDirIfNotExist(path);
        return path;
    }

    /**
     * Debian 的 apktool jar 不带 Class-Path，不能直接 java -jar 启动。这里在临时目录写一个只有清单的
     * jar：Main-Class 为 apktool 的入口，Class-Path 为 /usr/share/apktool 下的全部 jar，返回它的路径。
     */
    public static String getApktoolPath() {
        // If the directory is missing, listFiles returns null, and the Class-Path ends up empty.
        File[] jars = new File(DEBIAN_APKTOOL_DIR).listFiles((dir, name) -> name.endsWith(".jar"));
        StringBuilder classPath = new StringBuilder();
        for (File jar : jars != null ? jars : new File[0]) {
            // Class-Path entries are separated by spaces, so file URIs are used; their
            // percent-encoding keeps spaces in paths from splitting entries.
            classPath.append(jar.toURI()).append(' ');
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "brut.apktool.Main");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
        // A fixed name in the temp directory, rewritten on each call.
        File launcher = new File(System.getProperty("java.io.tmpdir"), "apktool-launcher.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(launcher), manifest)) {
            // try-with-resources closes the stream before the method returns, so the manifest is
            // fully written by the time the path is used.
            return launcher.getAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
