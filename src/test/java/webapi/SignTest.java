/*
 * Runs WebScanner's sign and check flows on real packages. signAvidlyForAndroid signs a fresh APK
 * or AAB with the test keystore. checkSign on the signed file must then report verification, the
 * expected owner, the package name and the version, while the unsigned original must fail. A
 * jarsigner-signed debug APK covers the case where only one scheme is present.
 */
package webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;

import org.junit.jupiter.api.Test;

class SignTest {

    /**
     * Builds a Gson tree from the result's fields, so that values such as pkgName and verCode can
     * be read by their serialized names.
     */
    private static JsonObject json(SignerResult result) {
        return new Gson().toJsonTree(result).getAsJsonObject();
    }

    @Test
    void signApkThenCheckSign() throws Exception {
        File apk = TestPackages.apk("game.apk");
        // Each test copy sits in its own new temp directory, so every scanner gets a separate work
        // directory and tests share no output.
        WebScanner scanner = new WebScanner(new File(apk.getParentFile(), "work").getPath());
        String ks = TestPackages.keystore();

        SignerResult signed = scanner.signAvidlyForAndroid(apk.getPath(), "zipalign", ks, TestPackages.APKSIGNER, "aapt", TestPackages.BUNDLETOOL);
        assertTrue(signed.signedFilepath.endsWith("_SIGNED.apk") && new File(signed.signedFilepath).isFile());
        assertEquals("com.example.game", json(signed).get("pkgName").getAsString());

        SignerResult checked = scanner.checkSign(signed.signedFilepath, ks, TestPackages.APKSIGNER, "aapt", TestPackages.BUNDLETOOL);
        assertTrue(checked.signVerified);
        assertTrue(checked.isAvidlySign());
        assertNull(checked.errorInfo);
        // Version 7 and name 1.2.3 come from the apktool.yml and the aapt2 link flags in
        // TestPackages.
        assertEquals("7", json(checked).get("verCode").getAsString());
        assertEquals("1.2.3", json(checked).get("verName").getAsString());

        SignerResult unsigned = scanner.checkSign(apk.getPath(), ks, TestPackages.APKSIGNER, "aapt", TestPackages.BUNDLETOOL);
        assertFalse(unsigned.signVerified);
        assertFalse(unsigned.isAvidlySign());
        // For a file with no signature, errorInfo holds two semicolon-terminated entries, one for
        // the missing v1 scheme and one for v2.
        assertEquals("缺少v1签名;缺少v2签名;", unsigned.errorInfo);
    }

    @Test
    void debugSignedApkIsNotCompanySignedAndLacksV2() throws Exception {
        File apk = TestPackages.apk("debug.apk");
        // jarsigner applies only the JAR (v1) scheme and uses a local debug key, so the check
        // should report just the v2 entry and reject the owner.
        TestPackages.run(apk.getParentFile(), "jarsigner", "-keystore", new File("debug.keystore").getAbsolutePath(),
                "-storepass", "123456", apk.getPath(), "debug.keystore");
        SignerResult checked = new WebScanner(new File(apk.getParentFile(), "work").getPath())
                .checkSign(apk.getPath(), TestPackages.keystore(), TestPackages.APKSIGNER, "aapt", TestPackages.BUNDLETOOL);
        assertFalse(checked.isAvidlySign());
        assertEquals("缺少v2签名;", checked.errorInfo);
    }

    @Test
    void signAabThenCheckSign() throws Exception {
        File aab = TestPackages.aab("game.aab");
        WebScanner scanner = new WebScanner(new File(aab.getParentFile(), "work").getPath());
        String ks = TestPackages.keystore();

        SignerResult signed = scanner.signAvidlyForAndroid(aab.getPath(), "zipalign", ks, TestPackages.APKSIGNER, "aapt", TestPackages.BUNDLETOOL);
        // Unlike the APK case, the bundle's output name carries a run of digits between the base
        // name and _SIGNED.
        assertTrue(signed.signedFilepath.matches(".*game_\\d+_SIGNED\\.aab"));
        assertEquals("com.example.game", json(signed).get("pkgName").getAsString());
        // run asserts exit status 0, so this line fails the test if jarsigner cannot verify the
        // signed bundle.
        TestPackages.run(aab.getParentFile(), "jarsigner", "-verify", signed.signedFilepath);

        SignerResult checked = scanner.checkSign(signed.signedFilepath, ks, TestPackages.APKSIGNER, "aapt", TestPackages.BUNDLETOOL);
        assertTrue(checked.signVerified);
        assertTrue(checked.isAvidlySign());
        assertEquals("7", json(checked).get("verCode").getAsString());

        // Checking the original, unsigned bundle must fail both the verification and the owner
        // test.
        SignerResult unsigned = scanner.checkSign(aab.getPath(), ks, TestPackages.APKSIGNER, "aapt", TestPackages.BUNDLETOOL);
        assertFalse(unsigned.signVerified);
        assertFalse(unsigned.isAvidlySign());
    }
}
