/*
 * Checks that BuildHelper, run without arguments, fills the unpacked distribution's bin directory
 * with the listed jars and resource files.
 */
package buildProject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Runs after the package phase, on the build/distributions/RebuiltTool.zip that it made.
 */
class BuildHelperIT {

    @Test
    void buildHelperFillsBinWithLibAndResources() {
        BuildHelper.main(new String[0]);

        // Relative to the working directory, so the test runs from the project root.
        File bin = new File("build/distributions/RebuiltTool/RebuiltTool/bin");
        for (String name : new String[]{"RebuiltTool-1.0.jar", "apktool-lib-2.6.1.jar", "bundletool-1.15.6.jar",
                "default_ios_keywords", "default_android_keyword.json", "signature", "debug.keystore",
                "mopub_test/mopub_test/com/miaotao/mopub_android_demo/actys/MTDebugActivity.smali"}) {
            // The message names the missing file.
            assertTrue(new File(bin, name).isFile(), name);
        }
    }
}
