/*
 * Tests the default license factory end to end: parsing license file text, writing a license file
 * and reading it back, decoding keys into fields and validity flags, and storing a key in a
 * Controller's configuration. Keys are built from readable payloads with a wrong signature, so
 * they decode into fields but must never come out valid. One factory instance is shared by all
 * tests, and each file test uses its own temporary folder.
 */
package de.prinonor.powerfolder.pro.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Convert;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseKeyFactoryTest {

    private static final String EMAIL = "alice@example.org";
    /** 24 characters, as long as a signature, but none. */
    private static final String BAD_SIGNATURE = "AAAAAAAAAAAAAAAAAAAAAA**";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final LicenseKeyFactory factory = LicenseKeyFactory.getDefault();

    /** A key of the given edition whose payload decodes but whose signature is not the payload's. */
    private static String keyWithBadSignature(char edition, String payload) {
        // The payload bytes go through LicenseCrypto.crypt and Base64. Then '=', '+' and '/'
        // become '*', '@' and '#', so the key part holds none of Base64's own symbols before it is
        // encoded again with the signature attached.
        String keyPart = Base64.encodeBytes(LicenseCrypto.crypt(payload.getBytes(Convert.UTF8)))
            .replace('=', '*').replace('+', '@').replace('/', '#');
        // The edition character comes first; the second Base64 pass is kept on one line.
        return edition + Base64.encodeBytes((keyPart + BAD_SIGNATURE).getBytes(Convert.UTF8),
            Base64.DONT_BREAK_LINES);
    }

    /**
     * Builds file text with CRLF line ends. The email, key and update-service lines sit between
     * the start and end markers, which the factory requires.
     */
    private static String licenseFile(String key) {
        // A key over several lines ends with "License Key;".
        String keyEntry = key.contains("\n") ? "\r\n" + key + "\r\nLicense Key;" : key;
        return "License Key File\r\n" + LicenseKeyFactory.LICENSE_START_MARKER + "\r\n"
            + "Email: " + EMAIL + "\r\n"
            + "License Key: " + keyEntry + "\r\n"
            + "UpdateService username: alice\r\n"
            + "UpdateService password: secret\r\n"
            + LicenseKeyFactory.LICENSE_END_MARKER;
    }

    @Test
    public void licenseFileIsFormattedWrittenAndReadBack() throws Exception {
        // Going by the assertions, the fields read as computers 5, generation 3, sub-devices 2,
        // edition PRO, and the valid-from and valid-to dates.
        String issued = keyWithBadSignature('2', "5|3|2|PRO|2000-01-01|2999-12-31");
        // Each key is tried as it is and split by CRLF after its tenth character, which covers the
        // multi-line key entry.
        for (String key : new String[]{issued, issued.substring(0, 10) + "\r\n" + issued.substring(10)}) {
            LicenseKey license = factory.parseLicense(licenseFile(key));
            Path file = tmp.newFile().toPath();
            factory.writeLicenseFile(license, file);

            // The written file is read back to check the derived lines: the payload's 5, its 2,
            // and its valid-to date.
            String written = new String(Files.readAllBytes(file), "UTF-8");
            assertTrue(written.contains("\r\nNumber of Computers: 5\r\n"));
            assertTrue(written.contains("\r\nNumber of Sub-Devices: 2\r\n"));
            assertTrue(written.contains("\r\nValid to: 2999-12-31\r\n"));
            LicenseKey read = factory.readLicenseFile(file);
            // The key read back equals the input, line break included.
            assertEquals(key, read.getLicenseKey());
            assertEquals(EMAIL, read.getEmail());
            assertEquals("alice", read.getUpdateUsername());
            assertEquals("secret", read.getUpdatePassword());
            // The stored contents are exactly the bytes on disk.
            assertEquals(written, read.getLicenseFileContents());
        }
        // Without an issued key nothing is written.
        Path none = tmp.getRoot().toPath().resolve("none.txt");
        factory.writeLicenseFile(new LicenseKey(), none);
        assertFalse(Files.exists(none));
    }

    @Test
    public void malformedContentsAreRejected() {
        String good = licenseFile("2abc");
        // Empty or blank text, text missing either marker, or text without an "Email: " line all
        // give null, as does a missing file.
        assertNull(factory.parseLicense(""));
        assertNull(factory.parseLicense("  \r\n"));
        assertNull(factory.parseLicense(good.replace(LicenseKeyFactory.LICENSE_START_MARKER, "")));
        assertNull(factory.parseLicense(good.replace(LicenseKeyFactory.LICENSE_END_MARKER, "")));
        assertNull(factory.parseLicense(good.replace("Email: ", "Mail: ")));
        assertNull(factory.readLicenseFile(tmp.getRoot().toPath().resolve("missing.txt")));
    }

    @Test
    public void keysFailingSignatureDateRangeOrTrialAreInvalid() {
        // Fields decode and the date is far off, so the key is not expired; the bad signature
        // alone makes it invalid.
        LicenseKey key = factory.decodeLicenseKey(
            keyWithBadSignature('2', "5|3|2|PRO|2000-01-01|2999-12-31"), EMAIL);
        assertEquals("5", key.getComputers());
        assertEquals(3, key.getGeneration());
        assertEquals(LicenseKey.LicenseEdition.PRO, key.getEdition());
        assertFalse(key.isExpired());
        assertFalse(key.isValid());

        // Edition '4' carries two more payload fields, read back as allowed GB 10 and users 7. The
        // valid-to date of 2001-01-01 has passed, so the key is expired.
        key = factory.decodeLicenseKey(
            keyWithBadSignature('4', "5|3|2|PRO|2000-01-01|2001-01-01|10|7"), EMAIL);
        assertTrue(key.isExpired());
        assertFalse(key.isValid());
        assertEquals(10, key.getAllowedGB());
        assertEquals(7, key.getUsers());

        // For a trial payload, computers is "trial" and generation stays 0 even though the payload
        // holds 3.
        key = factory.decodeLicenseKey(keyWithBadSignature('1', "trial|3|-|-"), EMAIL);
        assertEquals("trial", key.getComputers());
        assertEquals(0, key.getGeneration());
        assertFalse(key.isValid());

        // Text that does not decode leaves every field empty but keeps the key as given, marked
        // invalid.
        key = factory.decodeLicenseKey("2not a key", EMAIL);
        assertNull(key.getComputers());
        assertFalse(key.isValid());
        assertEquals("2not a key", key.getLicenseKey());
    }

    @Test
    public void keyAndEmailAreSavedToAndLoadedFromTheControllerConfig() {
        Controller controller = new Controller(new Member("alice", "node-1"));
        LicenseKey license = factory.decodeLicenseKey(
            keyWithBadSignature('2', "5|3|2|PRO|2000-01-01|2999-12-31"), EMAIL);
        // Saves the key and the email; loading them into a fresh LicenseKey decodes the key again,
        // which fills computers.
        factory.saveToController(license, controller);

        LicenseKey loaded = factory.loadFromController(new LicenseKey(), controller);
        assertEquals(license.getLicenseKey(), loaded.getLicenseKey());
        assertEquals(EMAIL, loaded.getEmail());
        assertEquals("5", loaded.getComputers());
        assertFalse(loaded.isValid());

        // Saving an empty license clears the stored key, so loading gives no key and no fields.
        factory.saveToController(new LicenseKey(), controller);
        loaded = factory.loadFromController(new LicenseKey(), controller);
        assertNull(loaded.getLicenseKey());
        assertNull(loaded.getComputers());
    }
}
