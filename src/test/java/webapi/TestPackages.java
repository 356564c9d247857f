/*
 * Builds each test package once per JVM and hands out copies. The first apk call writes the
 * decoded sources, runs the external tools and caches the result in a static field; later calls
 * only copy that file. aab reuses the decoded tree and the built APK, so it calls apk first.
 * keystore caches its path the same way. The builders are synchronized so parallel callers cannot
 * build twice, and each copy lands in a new temp directory under DIR, so callers may sign or
 * rewrite it freely.
 */
package webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a small game in apktool's decoded layout and builds it with the real tools: an unsigned
 * .apk (Debian's apktool and aapt), a .aab (aapt2 and bundletool) and a keystore (keytool).
 */
final class TestPackages {

    /**
     * Kept absolute so that paths handed to tools stay valid whatever working directory run gives
     * them.
     */
    static final File DIR = new File("target/test-packages").getAbsoluteFile();
    /**
     * aab also puts every jar in this file's directory on the classpath, so bundletool's
     * dependencies only need to sit beside it.
     */
    static final String BUNDLETOOL = new File("target/lib/bundletool-1.15.6.jar").getAbsolutePath();
    static final String APKSIGNER = "/usr/share/java/apksigner.jar";
    static final String KEYWORDS = new File("default_android_keyword.json").getAbsolutePath();

    /**
     * These stay null until the matching builder finishes, and they are read and written only
     * inside the synchronized builders.
     */
    private static File apk;
    private static File aab;
    private static File keystore;

    /**
     * stderr is merged into stdout so one read gets all output. Reading to the end before waitFor
     * drains the pipe, so a noisy tool cannot stall on a full buffer. A nonzero exit fails the
     * test and shows the command and its output. A null cwd runs in the JVM's working directory.
     */
    static String run(File cwd, String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + "\n" + out);
        return out;
    }

    static void write(File file, String text) throws IOException {
        // Creates any missing parent folders so callers can write into new nested paths such as
        // res/values.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Yields a class that only extends Object, with the given body (here at most a constant field)
     * appended after the header.
     */
    private static String smaliClass(String name, String body) {
        return ".class public L" + name + ";\n.super Ljava/lang/Object;\n" + body;
    }

    /** A copy of the unsigned game .apk under the given name. */
    static synchronized File apk(String name) throws Exception {
        if (apk == null) {
            File src = new File(DIR, "game");
            // The launcher intent-filter is what the debug rebuild moves under its marker, and the
            // meta-data entry gives the manifest an SDK key value.
            write(new File(src, "AndroidManifest.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>"
                    + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.game\">\n"
                    + "    <uses-permission android:name=\"android.permission.INTERNET\"/>\n"
                    + "    <application android:label=\"@string/app_name\" android:theme=\"@style/AppTheme\">\n"
                    + "        <meta-data android:name=\"applovin.sdk.key\" android:value=\"test-key\"/>\n"
                    + "        <activity android:exported=\"true\" android:name=\"com.example.game.MainActivity\">\n"
                    + "            <intent-filter>\n"
                    + "                <action android:name=\"android.intent.action.MAIN\"/>\n"
                    + "                <category android:name=\"android.intent.category.LAUNCHER\"/>\n"
                    + "            </intent-filter>\n"
                    + "        </activity>\n"
                    + "    </application>\n"
                    + "</manifest>\n");
            // These version values are the ones the sign tests read back as verCode 7 and verName
            // 1.2.3; framework id 1 refers to the installed framework.
            write(new File(src, "apktool.yml"), "version: 2.6.1\napkFileName: game.apk\nisFrameworkApk: false\n"
                    + "usesFramework:\n  ids:\n  - 1\nsdkInfo:\n  minSdkVersion: '19'\n  targetSdkVersion: '29'\n"
                    + "versionInfo:\n  versionCode: '7'\n  versionName: 1.2.3\n");
            write(new File(src, "res/values/strings.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                    + "    <string name=\"app_name\">Game</string>\n</resources>\n");
            // Theme.AppCompat.Light.DarkActionBar is declared locally as a plain Light theme, so a
            // resource with that name exists without any support library.
            write(new File(src, "res/values/styles.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                    + "    <style name=\"AppTheme\" parent=\"@android:style/Theme.Light\"/>\n"
                    + "    <style name=\"Theme.AppCompat.Light.DarkActionBar\" parent=\"@android:style/Theme.Light\"/>\n"
                    + "</resources>\n");
            // track passes the value of TelephonyManager.getDeviceId straight into
            // ALYAnalysis.setAFId, so the dex holds that call chain.
            write(new File(src, "smali/com/example/game/MainActivity.smali"), ".class public Lcom/example/game/MainActivity;\n"
                    + ".super Landroid/app/Activity;\n\n"
                    + ".method public constructor <init>()V\n    .registers 1\n"
                    + "    invoke-direct {p0}, Landroid/app/Activity;-><init>()V\n    return-void\n.end method\n\n"
                    + ".method public static track(Landroid/telephony/TelephonyManager;)V\n    .registers 2\n"
                    + "    invoke-virtual {p0}, Landroid/telephony/TelephonyManager;->getDeviceId()Ljava/lang/String;\n"
                    + "    move-result-object v0\n"
                    + "    invoke-static {v0}, Lcom/aly/sdk/ALYAnalysis;->setAFId(Ljava/lang/String;)V\n"
                    + "    return-void\n.end method\n");
            // These classes are empty apart from the two static version constants, 11.5.0 and
            // 4.1.0, which sit in the dex as field values.
            write(new File(src, "smali/com/google/android/gms/ads/MobileAds.smali"), smaliClass("com/google/android/gms/ads/MobileAds", ""));
            write(new File(src, "smali/com/applovin/sdk/AppLovinSdk.smali"), smaliClass("com/applovin/sdk/AppLovinSdk",
                    ".field public static final VERSION:Ljava/lang/String; = \"11.5.0\"\n"));
            write(new File(src, "smali/com/applovin/mediation/MaxAdFormat.smali"), smaliClass("com/applovin/mediation/MaxAdFormat", ""));
            write(new File(src, "smali/com/mobiburn/MobiBurn.smali"), smaliClass("com/mobiburn/MobiBurn", ""));
            write(new File(src, "smali/com/aly/sdk/ALYAnalysis.smali"), smaliClass("com/aly/sdk/ALYAnalysis",
                    ".field public static final SDK_VERSION:Ljava/lang/String; = \"4.1.0\"\n"));
            // Placeholder contents: two ABI folders, with libunity.so present in both and
            // libmain.so only in arm64-v8a.
            write(new File(src, "lib/arm64-v8a/libunity.so"), "so");
            write(new File(src, "lib/arm64-v8a/libmain.so"), "so");
            write(new File(src, "lib/armeabi-v7a/libunity.so"), "so");

            File framework = new File(DIR, "framework.apk");
            // Copies the framework jar bundled in apktool's library and installs it under the tag
            // framework, so apktool b links against it; aab later reuses the same file for aapt2
            // -I.
            try (InputStream in = brut.androlib.ApkDecoder.class.getResourceAsStream("/brut/androlib/android-framework.jar")) {
                Files.copy(in, framework.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            run(DIR, "apktool", "if", framework.getPath(), "-p", "framework");
            File built = new File(DIR, "game.apk");
            run(DIR, "apktool", "b", src.getPath(), "-o", built.getPath(), "-p", "framework");
            File meta = new File(DIR, "meta");
            // aapt add stores paths relative to its working directory, so running it inside meta
            // gives the entry the name META-INF/com.android.billingclient_billing.version.
            write(new File(meta, "META-INF/com.android.billingclient_billing.version"), "2.0.0\n");
            run(meta, "aapt", "add", built.getPath(), "META-INF/com.android.billingclient_billing.version");
            // The field is set only after every step succeeds, so a failure leaves it null and the
            // next call rebuilds over the leftover files.
            apk = built;
        }
        return copy(apk, name);
    }

    /** A copy of an unsigned .aab of the same game (manifest, dex and libs) under the given name. */
    static synchronized File aab(String name) throws Exception {
        if (aab == null) {
            // Only the side effect matters: it ensures the game tree, framework.apk and game.apk
            // exist, and the returned copy is ignored.
            apk("unused.apk");
            File module = new File(DIR, "module");
            run(DIR, "aapt2", "compile", "--dir", "game/res", "-o", "res.zip");
            // bundletool needs resources in proto format; the SDK and version flags repeat
            // apktool.yml so both packages report the same values.
            run(DIR, "aapt2", "link", "--proto-format", "-o", "proto.apk", "-I", "framework.apk",
                    "--manifest", "game/AndroidManifest.xml", "--min-sdk-version", "19", "--target-sdk-version", "29",
                    "--version-code", "7", "--version-name", "1.2.3", "res.zip");
            run(DIR, "unzip", "-o", "-q", "proto.apk", "-d", "module");
            new File(module, "manifest").mkdirs();
            // A bundle module keeps its manifest under manifest/ and its dex under dex/, so the
            // files unzipped at the module root are moved there.
            Files.move(new File(module, "AndroidManifest.xml").toPath(), new File(module, "manifest/AndroidManifest.xml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // The dex and native libs come from the already built APK rather than being compiled
            // again.
            run(DIR, "unzip", "-o", "-q", "game.apk", "classes.dex", "lib/*", "-d", "module");
            new File(module, "dex").mkdirs();
            Files.move(new File(module, "classes.dex").toPath(), new File(module, "dex/classes.dex").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // Zipping from inside module makes the entry names start at manifest/, dex/ and res/,
            // and ../base.zip puts the archive in DIR.
            run(module, "zip", "-q", "-r", "../base.zip", ".");
            run(DIR, "java", "-cp", BUNDLETOOL + File.pathSeparator + new File(BUNDLETOOL).getParent() + "/*",
                    "com.android.tools.build.bundletool.BundleToolMain", "build-bundle", "--modules=base.zip",
                    "--output=game.aab", "--overwrite");
            aab = new File(DIR, "game.aab");
        }
        return copy(aab, name);
    }

    /** A keystore with alias "key" and the password the signing code uses, owned by the company. */
    static synchronized String keystore() throws Exception {
        if (keystore == null) {
            keystore = new File(DIR, "company.jks");
            // The file is deleted first because keytool fails when the alias already exists in a
            // keystore left over from an earlier run.
            keystore.delete();
            // The O value in -dname is the organization that isAvidlySigned compares, which makes
            // packages signed with this key pass the owner check.
            run(DIR, "keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "KEYSTORE_PASSWORD",
                    "-keypass", "KEYSTORE_PASSWORD", "-alias", "key", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=Release, O=acme, C=CN");
        }
        return keystore.getPath();
    }

    private static File copy(File file, String name) throws IOException {
        // A fresh directory per call lets many tests ask for the same file name, such as game.apk,
        // without clashing.
        File dir = Files.createTempDirectory(DIR.toPath(), "in").toFile();
        File copy = new File(dir, name);
        Files.copy(file.toPath(), copy.toPath());
        return copy;
    }
}
