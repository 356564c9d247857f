/*
 * Pins two pure parsing rules: compareVersion reads the dot-separated parts as numbers, and
 * isAvidlySigned looks only at the organization of the first certificate owner.
 */
package webapi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.test.rebuilttool.androidScanner.Anaysis;
import com.test.rebuilttool.utils.AdbUtils;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void compareVersionComparesPartsAsNumbers() {
        // Parts compare as numbers, so 3 < 10 gives true even though "6.5.3" sorts after "6.5.10"
        // as text.
        assertTrue(Anaysis.compareVersion("6.5.3", "6.5.10"));
        // Together with the false for "6.5" below, true here means the first is not newer: a
        // missing part counts as zero and equal versions pass.
        assertTrue(Anaysis.compareVersion("3.0.0", "3"));
        assertTrue(Anaysis.compareVersion("4.0.0.6", "4.0.1-beta"));
        assertFalse(Anaysis.compareVersion("6.5.3", "6.5"));
        assertFalse(Anaysis.compareVersion("3.0.0", null));
    }

    @Test
    void companySignatureIsTheFirstOwnersOrganization() {
        assertTrue(AdbUtils.isAvidlySigned("Certificate[1]:\nOwner: CN=Release, O=acme, C=CN\nIssuer: CN=Release, O=acme, C=CN\n"));
        // Only the owner's O value counts, so acme2 fails even though the issuer's O is acme.
        assertFalse(AdbUtils.isAvidlySigned("Owner: CN=Release, O=acme2, C=CN\nIssuer: CN=Release, O=acme, C=CN\n"));
        assertFalse(AdbUtils.isAvidlySigned("keytool error: java.lang.Exception: Empty input\n"));
    }
}
