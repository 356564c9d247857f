/*
 * Checks ReBuildHelper's debug rebuild against the built test game. The output must be a
 * v1-verified APK whose manifest gains two debug activities and keeps the original launcher under
 * a marker. A missing input must raise AndrolibException. updateManifest on its own must handle a
 * manifest that has no launcher.
 */
package webapi;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brut.androlib.AndrolibException;

import com.test.rebuilttool.MyClass;
import com.test.rebuilttool.androidRebuild.ReBuildHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class RebuildTest {

    @Test
    void rebuildDebugApkAddsDebugActivitiesAndSigns() throws Exception {
        // The flag is static and is never reset here, so it stays set for any later test in the
        // same JVM.
        MyClass.debug = true;
        String out = ReBuildHelper.getInstance().rebuildDebugApk(TestPackages.apk("game.apk"));

        assertTrue(out.endsWith("game_test.apk"), out);
        assertTrue(TestPackages.run(null, "java", "-jar", TestPackages.APKSIGNER, "verify", "-v", out)
                .contains("Verified using v1 scheme (JAR signing): true"));
        String manifest = TestPackages.run(null, "aapt", "dump", "xmltree", out, "AndroidManifest.xml");
        assertTrue(manifest.contains("com.miaotao.mopub_android_demo.actys.MTDebugActivity"), manifest);
        assertTrue(manifest.contains("com.miaotao.mopub_android_demo.actys.MTTestGameUnitActivity"), manifest);
        // (?s) lets the dots cross newlines, so the marker only has to appear somewhere before the
        // original MainActivity name in the dumped tree.
        assertTrue(manifest.matches("(?s).*mopub_debug_orign_launcher.*com\\.example\\.game\\.MainActivity.*"), manifest);

        assertThrows(AndrolibException.class, () -> ReBuildHelper.getInstance().rebuildDebugApk(new File("target/missing.apk")));

        File noLauncher = new File(TestPackages.DIR, "no-launcher/AndroidManifest.xml");
        // This manifest has no intent-filter, so the rewrite must still add the debug activity,
        // keep the closing tag and trailing newline, and write no launcher marker.
        TestPackages.write(noLauncher, "<manifest package=\"com.example.game\">\n    <application>\n"
                + "        <activity android:name=\"com.example.game.MainActivity\"/>\n    </application>\n</manifest>\n");
        ReBuildHelper.getInstance().updateManifest(noLauncher.getPath());
        String rewritten = Files.readString(noLauncher.toPath());
        assertTrue(rewritten.contains("com.example.game.MainActivity") && rewritten.contains("MTDebugActivity")
                && rewritten.endsWith("</manifest>\n") && !rewritten.contains("mopub_debug_orign_launcher"), rewritten);
    }
}
