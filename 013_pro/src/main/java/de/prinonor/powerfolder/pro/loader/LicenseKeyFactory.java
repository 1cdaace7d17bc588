/*
 * Builds, writes, reads and checks license keys. Encoding is left to subclasses through encodeKey,
 * while all decoding is done here. formatLicenseFile lays a key out as labelled lines between
 * LICENSE_START_MARKER and LICENSE_END_MARKER, and parseLicenseContents reads the same layout back
 * through extractValue. Every read path (file, string, controller config) ends in applyLicenseKey.
 * That method unpacks the key, fills the given LicenseKey target in place, and sets its valid flag
 * from a signature check and an optional date range. A process-wide default instance is held in a
 * static field and can be swapped with setDefault.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public abstract class LicenseKeyFactory extends Loggable {

    /**
     * Shared by all callers of getDefault; setDefault replaces it for the whole process.
     */
    private static LicenseKeyFactory defaultFactory = new LicenseKeyFactoryDefault();
    /**
     * Number of trailing characters of the unpacked key data that hold the signature;
     * applyLicenseKey splits on this count.
     */
    public static final int SIGNATURE_LENGTH = 24;

    public static final String LICENSE_KEY_LABEL = "License Key";
    public static final String COMPUTERS_LABEL = "Number of Computers";
    public static final String EMAIL_LABEL = "Email";
    public static final String ORDER_NUMBER_LABEL = "Order Number";
    public static final String VALID_FROM_LABEL = "Valid from";
    public static final String VALID_TO_LABEL = "Valid to";
    public static final String INSTALLATION_TYPE_LABEL = "Installation Type";
    public static final String ALLOWED_GB_LABEL = "Allowed GB";
    public static final String UPDATE_USERNAME_LABEL = "UpdateService username";
    public static final String UPDATE_PASSWORD_LABEL = "UpdateService password";
    public static final String PLUGINS_LABEL = "Plugins";

    /**
     * Both markers must appear in any text that parseLicenseContents accepts.
     */
    public static final String LICENSE_START_MARKER = "#LICENSE INFORMATION START------";
    public static final String LICENSE_END_MARKER = "#LICENSE INFORMATION END--------";

    // General *******************************************************

    public static LicenseKeyFactory getDefault() {
        return defaultFactory;
    }

    public static void setDefault(LicenseKeyFactory factory) {
        Logger.getLogger(LicenseKeyFactory.class.getName())
            .fine("Setting new default license key factory: " + factory);
        defaultFactory = factory;
    }

    public abstract boolean isAvailable();

    public abstract String encodeKey(LicenseKey key);

    /**
     * Writes a license file to the target file.
     */
    public void writeLicenseFile(LicenseKey licenseKey, Path targetFile)
        throws IOException {
        // A null result means encodeKey could not encode the key; returning early means no file is
        // created or truncated in that case.
        String data = formatLicenseFile(licenseKey);
        if (data == null) {
            return;
        }
        OutputStream os = Files.newOutputStream(targetFile);
        OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
        writer.write(data);
        writer.close();
        os.close();
    }

    /**
     * Lines end with CRLF. Optional fields (edition, sub-devices, users, GB, dates, update
     * credentials) are written only when set, and extractValue simply yields null for a label that
     * is absent.
     */
    public String formatLicenseFile(LicenseKey key) {
        String licenseKey = encodeKey(key);
        if (licenseKey == null) {
            logWarning("Unable to create license key: " + key);
            return null;
        }

        StringBuffer out = new StringBuffer();
        out.append("License Key File\r\n");
        out.append("----------------\r\n");
        out.append("\r\n");
        out.append("This file contains your license information.\r\n");
        out.append("It proves that you purchased the software.\r\n");
        out.append("Never give this file out to anyone untrusted!\r\n");
        out.append("Save this file in a secure location!\r\n");
        out.append("\r\n");
        out.append(LICENSE_START_MARKER);
        out.append("\r\n");
        out.append(ORDER_NUMBER_LABEL + ": " + key.getOrderNumber());
        out.append("\r\n");
        out.append(EMAIL_LABEL + ": " + key.getEmail());
        out.append("\r\n");
        // Edition is written by enum name so that the value round-trips through
        // LicenseEdition.valueOf.
        if (key.getEdition() != null) {
            out.append(INSTALLATION_TYPE_LABEL + ": " + key.getEdition().name());
            out.append("\r\n");
        }
        out.append(COMPUTERS_LABEL + ": " + key.getComputers());
        out.append("\r\n");
        if (key.getSubDevices() > 0) {
            out.append("Number of Sub-Devices: " + key.getSubDevices());
            out.append("\r\n");
        }
        if (key.hasUserLimit()) {
            out.append("Number of Users: " + key.getUsers());
            out.append("\r\n");
        }
        if (key.getAllowedGB() != 0) {
            out.append(ALLOWED_GB_LABEL + ": " + key.getAllowedGB());
            out.append("\r\n");
        }

        // Allow for multi-line license key.
        if (licenseKey.contains("\n") || licenseKey.contains("\r")) {
            out.append(LICENSE_KEY_LABEL + ": ");
            out.append("\r\n");
            out.append(licenseKey);
            out.append("\r\n");
            out.append(LICENSE_KEY_LABEL + ";");
        } else {
            out.append(LICENSE_KEY_LABEL + ": " + licenseKey);
        }

        out.append("\r\n");

        if (key.getValidFrom() != null) {
            // Dates use the yyyy-MM-dd pattern from getDateFormat, the same pattern
            // applyLicenseKey uses to parse dates out of the key payload.
            out.append(VALID_FROM_LABEL + ": "
                + getDateFormat().format(key.getValidFrom()));
            out.append("\r\n");
        }
        if (key.getValidTo() != null) {
            out.append(VALID_TO_LABEL + ": " + getDateFormat().format(key.getValidTo()));
            out.append("\r\n");
        }

        // Update credentials are written only when a username is present; the password line is
        // tied to the username line.
        boolean nobodyCares = !StringUtils.isEmpty(key.getUpdateUsername());
        if (nobodyCares) {
            out.append(UPDATE_USERNAME_LABEL + ": " + key.getUpdateUsername());
            out.append("\r\n");
            out.append(UPDATE_PASSWORD_LABEL + ": " + key.getUpdatePassword());
            out.append("\r\n");
        }

        out.append(LICENSE_END_MARKER);

        return out.toString();
    }

    /**
     * Loads a license from the controller.
     */
    public LicenseKey loadFromController(
        LicenseKey target, Controller controller)
    {
        // The key string and email come from the controller's configuration entries;
        // saveToController writes the same two entries.
        Reject.ifNull(controller, "Controller is null");
        String licenseKeyStr = ConfigurationProEntry.LICENSE_KEY
            .getValue(controller);
        String email = ConfigurationProEntry.LICENSE_EMAIL
            .getValue(controller);
        applyLicenseKey(target, licenseKeyStr, email);
        return target;
    }

    /**
     * Saves a license to the controller.
     */
    public void saveToController(LicenseKey key, Controller controller) {
        ConfigurationProEntry.LICENSE_KEY.setValue(controller, key.getLicenseKey());
        ConfigurationProEntry.LICENSE_EMAIL.setValue(controller, key.getEmail());
    }

    /**
     * Reads the license key from a file.
     */
    public LicenseKey readLicenseFile(Path licenseFile) {
        // Returns null when the file cannot be read or its contents are rejected.
        return readLicenseFileInto(new LicenseKey(), licenseFile);
    }

    public LicenseKey readLicenseFileInto(LicenseKey target, Path licenseFile) {
        try {

            try (
                InputStream licenseFileIn = new BufferedInputStream(
                    Files.newInputStream(licenseFile));
                InputStreamReader reader = new InputStreamReader(
                    licenseFileIn, "UTF-8"))
            {
                StringBuilder input = new StringBuilder();
                int c;
                // Reads the whole file as UTF-8, one char at a time, into memory before parsing.
                while ((c = reader.read()) != -1) {
                    input.append((char) c);
                }

                return parseLicenseContents(target, input.toString());
            }

        } catch (Exception e) {
            logFine("Unable read license key file: " + licenseFile + ". " + e);
            logFiner(e);
            return null;
        }
    }

    public LicenseKey parseLicense(String licenseString) {
        return parseLicenseContents(new LicenseKey(), licenseString);
    }

    /**
     * Parses the license contents from string.
     * 
     * @return the license key or null if the contents are invalid
     */
    public LicenseKey parseLicenseContents(LicenseKey target,
        String licenseString)
    {
        // Check for license file
        try {
            // Each check is inside the try, so any exception raised by a check turns into a null
            // return before target is touched.
            Reject.ifBlank(licenseString, "Contents are blank");
            Reject.ifTrue(!licenseString.contains(LICENSE_START_MARKER),
                "Invalid");
            Reject
                .ifTrue(!licenseString.contains(LICENSE_END_MARKER), "Invalid");
            Reject.ifTrue(!licenseString.contains(EMAIL_LABEL), "Invalid");
            Reject
                .ifTrue(!licenseString.contains(LICENSE_KEY_LABEL), "Invalid");
        } catch (Exception e) {
            logFiner("Invalid license key. " + e);
            return null;
        }

        // Labels are matched with ": " appended, so the "License Key File" header line does not
        // match LICENSE_KEY_LABEL.
        String email = extractValue(licenseString, EMAIL_LABEL);
        String licenseKey = extractValue(licenseString, LICENSE_KEY_LABEL);
        licenseKey = licenseKey.trim();

        // Raw file text is kept on the target along with the trimmed key. applyLicenseKey then
        // fills the decoded fields.
        target.setLicenseKey(licenseKey);
        target.setLicenseFileContents(licenseString);

        applyLicenseKey(target, licenseKey, email);

        // Update credentials are read after decoding and are stored as null when their labels are
        // absent.
        String username = extractValue(licenseString, UPDATE_USERNAME_LABEL);
        String password = extractValue(licenseString, UPDATE_PASSWORD_LABEL);
        target.setUpdateUsername(username);
        target.setUpdatePassword(password);

        return target;
    }

    public LicenseKey decodeLicenseKey(String licenseKey, String email) {
        return decodeLicenseKeyInto(new LicenseKey(), licenseKey, email);
    }

    public LicenseKey decodeLicenseKeyInto(LicenseKey target, String licenseKey, String email) {
        // Clears file contents so that a reused target does not keep file text from an earlier
        // parseLicenseContents call.
        target.setLicenseFileContents(null);
        return applyLicenseKey(target, licenseKey, email);
    }
    
    /**
     * Unpacks and verifies a key into target. The first character selects the edition, and the
     * rest is decoded, split into payload and signature, decrypted, and read as '|'-separated
     * tokens. On blank input, or on any exception while decoding, generation is 0, computers is
     * null and the key is marked invalid. The exception path still stores the key string and
     * email; the blank path does not.
     */
    private LicenseKey applyLicenseKey(LicenseKey target, String licenseKey, String email)
    {
        // Basic checks
        boolean basicInputInvalid = StringUtils.isBlank(licenseKey)
            || StringUtils.isBlank(email);
        if (!basicInputInvalid) {
            try {
                // Extract edition
                char edition = licenseKey.trim().charAt(0);
                // Edition characters '1' to '4' carry an extra Base64 layer around the key data;
                // any other edition character skips it.
                String keyData = licenseKey.trim().substring(1,
                    licenseKey.trim().length());
                if (edition == '1' || edition == '2' || edition == '3'
                    || edition == '4')
                {
                    // Remove base64
                    keyData = new String(Base64.decode(keyData),
                        Convert.UTF8);
                }
                // Dashes are only visual grouping and are dropped before the substituted
                // characters are mapped back to the Base64 alphabet.
                keyData = keyData.replace("-", "");

                // Replace substituted characters
                keyData = keyData.replace('*', '=');
                keyData = keyData.replace('@', '+');
                keyData = keyData.replace('#', '/');

                // Extract key and signature
                String keyPart = keyData.substring(0, keyData.length()
                    - SIGNATURE_LENGTH);
                String signaturePart = keyData.substring(keyData.length()
                    - SIGNATURE_LENGTH, keyData.length());

                // Decrypt payload
                byte[] decryptedLicenseKey = LicenseCrypto.crypt(Base64
                    .decode(keyPart));
                String licensePayload = new String(decryptedLicenseKey,
                    Convert.UTF8);
                // Underscores are removed before splitting. The token order is computers,
                // generation, then sub-devices and type (editions 2–4), valid from and to (1–4),
                // allowed GB (3–4), and users (4). Edition '4' therefore needs 9 tokens and
                // edition '1' needs 4; a missing token throws NoSuchElementException.
                StringTokenizer nizer = new StringTokenizer(licensePayload
                    .replace("_", ""), "|");

                // Always set
                String computers = nizer.nextToken();
                int generation = Integer.valueOf(nizer.nextToken());

                // Check for sub-devices and installation type
                int subDeviceCount = 0;
                String installationType = null;
                if (edition == '2' || edition == '3' || edition == '4') {
                    subDeviceCount = Integer.valueOf(nizer.nextToken());
                    installationType = nizer.nextToken().trim();
                }

                // Check date restriction
                Date validFrom = null;
                Date validTo = null;
                if (edition == '1' || edition == '2' || edition == '3'
                    || edition == '4')
                {
                    String validFromStr = nizer.nextToken();
                    // A "-" token means that bound is open and leaves the date null.
                    validFrom = validFromStr.equals("-") ? null : getDateFormat()
                        .parse(validFromStr);
                    String validToStr = nizer.nextToken();
                    validTo = validToStr.equals("-") ? null : getDateFormat()
                        .parse(validToStr);
                    // Add 1 day - 1 ms to valid to date
                    if (validTo != null) {
                        // A parsed date is midnight at the start of its day; adding 86,399,999 ms
                        // moves it to the last millisecond of that day, so the whole end day
                        // counts.
                        validTo = new Date(validTo.getTime()
                            + 86400000L - 1L);
                    }
                }

                // Check allowed GB
                int allowedGB = 0;
                if (edition == '3' || edition == '4') {
                    allowedGB = Integer.valueOf(nizer.nextToken());
                }

                int users = 0;
                if (edition == '4') {
                    users = Integer.valueOf(nizer.nextToken());
                }

                // Generate signature in order to verify key.
                String signedBy = licensePayload + "|" + LicenseCrypto.hash(email);
                byte[] signed = LicenseCrypto.digest(signedBy.getBytes(Convert.UTF8));
                signed = LicenseCrypto.crypt(signed);
                String sgint = Base64.encodeBytes(signed);

                // Parsed ok!
                target.setComputers(computers);
                // Expired is reset first so a reused target does not keep an earlier result; only
                // the date-range check below sets it again.
                target.setExpired(false);
                boolean trial = LicenseKey.isTrial(computers);
                // Trial keys, as judged by LicenseKey.isTrial on the computers token, are never
                // valid and skip edition, date and limit fields.
                if (!trial) {
                    // Non trial version
                    if (StringUtils.isNotBlank(installationType)) {
                        // An installation type that is not an enum constant name makes valueOf
                        // throw, which sends the key to the catch as invalid.
                        target
                            .setEdition(LicenseKey.LicenseEdition
                                .valueOf(installationType));
                    } else {
                        // Default to PRO
                        target.setEdition(LicenseKey.LicenseEdition.PRO);
                    }
                    target.setSubDevices(subDeviceCount);
                    target.setGeneration(generation);
                    target.setValidFrom(validFrom);
                    target.setValidTo(validTo);
                    target.setAllowedGB(allowedGB);
                    target.setUsers(users);

                    boolean integrityOK = sgint.equals(signaturePart);

                    boolean inDateRange = true;
                    // The range is checked only when both bounds are set; a key with one or no
                    // bound passes on dates alone.
                    if (target.getValidFrom() != null && target.getValidTo() != null) {
                        // Parse dates and compare to now: check range
                        // Valid to +1 day: give user the whole validity day.
                        inDateRange = new Date().after(target.getValidFrom())
                                && new Date().before(target.getValidTo());
                        if (!inDateRange) {
                            target.setExpired(true);
                            if (isFiner()) {
                                logFiner("License key expired for " + email
                                    + '/' + computers + ". Valid to: "
                                    + target.getValidTo());
                            }
                        }
                    }

                    // Valid requires both a matching signature and, where checked, the current
                    // time inside the range.
                    target.setValid(integrityOK && inDateRange);
                } else {
                    // Trial!
                    target.setGeneration(0);
                    target.setValid(false);
                }
            } catch (Exception e) {
                logWarning("Unable to read license key: " + e.toString(), e);

                target.setGeneration(0);
                target.setComputers(null);
                target.setValid(false);
            }

            target.setLicenseKey(licenseKey);
            target.setEmail(email);
        } else {
            target.setGeneration(0);
            target.setComputers(null);
            target.setValid(false);
        }
        
        return target;
    }

    /**
     * A new SimpleDateFormat per call, since instances keep mutable parse state. Subclasses may
     * override the pattern, but formatting and parsing both go through this method.
     */
    protected DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Extracts the string value from the license contents.
     */
    private String extractValue(String contents, String label) {
        String start = label + ": ";
        String end = label + ";";
        int startIndex = contents.indexOf(start);
        if (startIndex < 0) {
            return null;
        }
        startIndex += start.length();
        int endLine = contents.indexOf("\n", startIndex);
        int multiEnd = contents.indexOf(end, startIndex);
        // The "label;" terminator, when found anywhere after the start, takes precedence over the
        // line end.
        if (multiEnd >= 0) {
            return contents.substring(startIndex, multiEnd).trim();
        }
        return contents.substring(startIndex, endLine).trim();
    }

}
