/*
 * Runs WebScanner end to end on prepared packages and checks each result as a Gson JSON tree, so
 * the assertions follow serialized field names and renaming a bean field breaks them. The apk test
 * covers package info, SDK entries, violations and the scan log. The aab test first needs
 * bundletool and a keystore for conversion, then spot-checks the same kinds of values.
 */
package webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class AndroidScanTest {

    /**
     * Returns the first object in the named array whose field, read as a string, equals value;
     * objects without the field are skipped, and null means no match.
     */
    static JsonObject item(JsonObject result, String list, String field, String value) {
        for (JsonElement e : result.getAsJsonArray(list)) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && value.equals(v.getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void scanApkReportsWhatTheApkHolds() throws Exception {
        File apk = TestPackages.apk("game.apk");
        // Work directory beside the package; the scan log is expected under work/log.
        File work = new File(apk.getParentFile(), "work");
        // Gson reads private fields by reflection, so beans without getters still serialize.
        JsonObject r = new Gson().toJsonTree(new WebScanner(work.getPath()).scanApk(apk.getPath(), TestPackages.KEYWORDS))
                .getAsJsonObject();

        JsonObject info = r.getAsJsonObject("packageInfo");
        assertEquals("com.example.game", info.get("packageName").getAsString());
        assertEquals("7", info.get("versionCode").getAsString());
        assertEquals("1.2.3", info.get("versionName").getAsString());
        assertEquals("19", info.get("minSdkVersion").getAsString());
        assertEquals("Unity", info.get("gameEngaine").getAsString());
        assertEquals(112342, info.get("mainIntergrationCode").getAsInt());
        assertFalse(info.get("soCorrect").getAsBoolean());

        JsonObject admob = item(r, "adSdkItems", "adName", "admob");
        // An invalid entry carries the solution text the scanner produced.
        assertFalse(admob.get("vaild").getAsBoolean());
        assertEquals("请在Manifest中添加Admob app id", admob.get("solution").getAsString());
        JsonObject applovin = item(r, "adSdkItems", "adName", "applovin");
        assertEquals("11.5.0", applovin.get("ver").getAsString());
        assertTrue(applovin.get("vaild").getAsBoolean());
        assertEquals("11.5.0", item(r, "adSdkItems", "adName", "MAX").get("ver").getAsString());
        // A null lookup asserts that an SDK is not reported at all.
        assertEquals(null, item(r, "adSdkItems", "adName", "MoPub"));

        JsonObject trace = item(r, "normalSdkItems", "adName", "TASDK");
        assertEquals("4.1.0", trace.get("ver").getAsString());
        assertTrue(trace.get("solution").getAsString().startsWith("缺少与AppsFlyerSDK互传的设置"));
        JsonObject billing = item(r, "normalSdkItems", "adName", "GoogleBillLib");
        assertEquals("2.0.0", billing.get("ver").getAsString());
        assertFalse(billing.get("vaild").getAsBoolean());

        // Files are matched on the JSON text of scanFiles, so any path containing the name passes.
        assertTrue(item(r, "invalidItems", "name", "MobiBurn").get("scanFiles").toString().contains("MobiBurn.smali"));
        assertTrue(item(r, "invalidItems", "name", "reads the device IMEI").get("scanFiles").toString().contains("MainActivity.smali"));
        assertEquals(471172, item(r, "invalidItems", "name", "apk so对齐").get("code").getAsInt());
        // The log must include the serialized package name, showing that the result JSON is
        // written to the log.
        assertTrue(Files.readString(new File(work, "log/scan.log").toPath()).contains("\"packageName\":\"com.example.game\""));
    }

    @Test
    void scanAabConvertsTheBundleAndScansIt() throws Exception {
        File aab = TestPackages.aab("game.aab");
        File work = new File(aab.getParentFile(), "work");
        // Conversion needs the keystore and bundletool jar from TestPackages before the scan.
        JsonObject r = new Gson().toJsonTree(new WebScanner(work.getPath())
                .scanAab(aab.getPath(), TestPackages.KEYWORDS, TestPackages.keystore(), TestPackages.BUNDLETOOL))
                .getAsJsonObject();

        assertEquals("com.example.game", r.getAsJsonObject("packageInfo").get("packageName").getAsString());
        assertEquals("1.2.3", r.getAsJsonObject("packageInfo").get("versionName").getAsString());
        assertEquals("11.5.0", item(r, "adSdkItems", "adName", "applovin").get("ver").getAsString());
        assertTrue(item(r, "invalidItems", "name", "MobiBurn") != null);
    }
}
