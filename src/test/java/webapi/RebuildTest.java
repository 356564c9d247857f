package webapi;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brut.androlib.AndrolibException;

import com.test.rebuilttool.MyClass;
import com.test.rebuilttool.androidRebuild.ReBuildHelper;

import java.io.File;

import org.junit.jupiter.api.Test;

class RebuildTest {

    @Test
    void rebuildDebugApkAddsDebugActivitiesAndSigns() throws Exception {
        MyClass.debug = true;
        String out = ReBuildHelper.getInstance().rebuildDebugApk(TestPackages.apk("game.apk"));

        assertTrue(out.endsWith("game_test.apk"), out);
        assertTrue(TestPackages.run(null, "java", "-jar", TestPackages.APKSIGNER, "verify", "-v", out)
                .contains("Verified using v1 scheme (JAR signing): true"));
        String manifest = TestPackages.run(null, "aapt", "dump", "xmltree", out, "AndroidManifest.xml");
        assertTrue(manifest.contains("com.miaotao.mopub_android_demo.actys.MTDebugActivity"), manifest);
        assertTrue(manifest.contains("com.miaotao.mopub_android_demo.actys.MTTestGameUnitActivity"), manifest);
        assertTrue(manifest.matches("(?s).*mopub_debug_orign_launcher.*com\\.example\\.game\\.MainActivity.*"), manifest);

        assertThrows(AndrolibException.class, () -> ReBuildHelper.getInstance().rebuildDebugApk(new File("target/missing.apk")));
    }
}
