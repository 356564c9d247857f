/*
 * Builds a minimal ipa, Podfile.lock and reference plist on disk, then runs WebScanner.scanIpa on
 * them and checks every result field. It then expects null when the lock file is missing.
 */
package webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import webapi.beans.IosScanResult;

class IpaScanTest {

    /**
     * Wraps a dict body in a minimal XML plist document.
     */
    private static String plist(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n" + body + "</dict>\n</plist>\n";
    }

    private static String skIds(String... ids) {
        StringBuilder sb = new StringBuilder("<key>SKAdNetworkItems</key>\n<array>\n");
        for (String id : ids) {
            sb.append("<dict><key>SKAdNetworkIdentifier</key><string>").append(id).append("</string></dict>\n");
        }
        return sb.append("</array>\n").toString();
    }

    @Test
    void scanIpaReadsAppPodsKeywordsAndSkAdNetworkIds() throws Exception {
        // A fresh temp directory under TestPackages.DIR keeps runs from seeing each other's files.
        File dir = Files.createTempDirectory(TestPackages.DIR.toPath(), "ipa").toFile();
        File ipa = new File(dir, "Sample.ipa");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ipa))) {
            // Payload/<name>.app is the layout the scan looks for.
            zip.putNextEntry(new ZipEntry("Payload/Sample.app/Info.plist"));
            zip.write(plist("<key>CFBundleIdentifier</key><string>com.example.sample</string>\n"
                    + "<key>CFBundleShortVersionString</key><string>2.0</string>\n"
                    + skIds("cstr6suwn9.skadnetwork")).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Payload/Sample.app/Sample"));
            // ISO-8859-1 turns each char into one byte, so NUL bytes surround the keywords as in a
            // real binary.
            zip.write("\0\1binary GADMobileAds\0 UIWebView\0".getBytes(StandardCharsets.ISO_8859_1));
        }
        File lock = new File(dir, "Podfile.lock");
        // The nested requirement line and the DEPENDENCIES section must not add pods, leaving only
        // the two top-level entries.
        TestPackages.write(lock, "PODS:\n  - AppLovinSDK (11.8.2)\n  - Google-Mobile-Ads-SDK (10.3.0):\n"
                + "    - GoogleAppMeasurement (< 11.0, >= 7.0)\n\nDEPENDENCIES:\n  - AppLovinSDK\n");
        File origin = new File(dir, "Origin.plist");
        // The reference lists two ids and the app only the first, so exactly one id should be
        // missing.
        TestPackages.write(origin, plist(skIds("cstr6suwn9.skadnetwork", "v9wttpbfk9.skadnetwork")));
        WebScanner scanner = new WebScanner(new File(dir, "work").getPath());
        // The keyword file is resolved from the working directory.
        String keywords = new File("default_ios_keywords").getAbsolutePath();

        IosScanResult result = scanner.scanIpa(ipa.getPath(), lock.getPath(), keywords, origin.getPath());
        assertEquals("com.example.sample", result.getBundleId());
        assertEquals("2.0", result.getVersion());
        // Map equality ignores order, so only the pairs matter.
        assertEquals(Map.of("AppLovinSDK", "11.8.2", "Google-Mobile-Ads-SDK", "10.3.0"), result.getSdks());
        assertEquals(List.of("v9wttpbfk9.skadnetwork"), result.getMissingSkAdNetworkIds());
        // Both hits point at Sample, the binary's path relative to the .app folder.
        assertEquals(Map.of("UIWebView", List.of("Sample"), "GADMobileAds", List.of("Sample")), result.getKeywordHits());

        assertNull(scanner.scanIpa(ipa.getPath(), new File(dir, "missing.lock").getPath(), keywords, origin.getPath()));
    }
}
