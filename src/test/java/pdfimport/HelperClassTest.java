/*
 * Checks two helpers. The device check must return false for an empty signature path, for a path
 * to no file, and for a file whose bytes the test writes itself. The byte-to-hex conversion must
 * always give two upper-case digits.
 */
package pdfimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelperClassTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deviceCheckRefusesEmptyPathMissingFileAndForeignSignature() throws Exception {
        HelperClass helper = new HelperClass();
        File signature = tmp.newFile("device.sig");
        // The bytes only need to exist in a real file, and the check must still refuse them for
        // this device name.
        Files.write(signature.toPath(), new byte[] {0x30, 0x2C, 0x02, 0x14, 1, 2, 3, 4, 5, 6, 7, 8});

        assertFalse(helper.isDeviceIDVerificationTrue("HRV100", ""));
        assertFalse(helper.isDeviceIDVerificationTrue("HRV100", new File(tmp.getRoot(), "none.sig").getPath()));
        assertFalse(helper.isDeviceIDVerificationTrue("HRV100", signature.getPath()));
    }

    @Test
    public void hexOfAByteHasTwoUpperCaseDigits() {
        HelperClass helper = new HelperClass();
        // -1 and -128 check that the sign bit is masked, giving FF and 80 rather than a
        // sign-extended value, and 10 checks the leading zero.
        assertEquals("FF", helper.toHexString((byte) -1));
        assertEquals("80", helper.toHexString((byte) -128));
        assertEquals("7F", helper.toHexString((byte) 0x7F));
        assertEquals("0A", helper.toHexString((byte) 10));
    }
}
