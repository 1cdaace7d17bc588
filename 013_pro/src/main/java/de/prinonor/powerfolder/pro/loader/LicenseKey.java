/*
 * Holds one license's data as plain fields with getters and setters, filled in by the license
 * factory from an issued key or a license file. The validity and expiry flags are set from outside
 * and are not worked out here. The only logic is the trial test on the computers value and the
 * user-limit test; every other method reads or writes a single field.
 */
package de.prinonor.powerfolder.pro.loader;

import java.util.Date;

/**
 * A license as read from a license file or key: the issued key, its owner and what it allows.
 * LicenseKeyFactory fills it in and sets whether it is valid or expired.
 */
public class LicenseKey {

    /** The number of computers a trial key gives instead of a count. */
    public static final String TRIAL_COMPUTERS = "trial";

    public enum LicenseEdition {
        PRO
    }

    /**
     * The issued key exactly as given, including any line breaks it had inside a license file.
     */
    private String licenseKey;
    private String licenseFileContents;
    private String email;
    private String orderNumber;
    private LicenseEdition edition;
    /**
     * Kept as text because it holds either a count such as "5" or the trial marker.
     */
    private String computers;
    /**
     * Zero unless a decoded key sets it.
     */
    private int generation;
    private int subDevices;
    private int users;
    /**
     * Zero unless a decoded key carries it; the tests see it filled only from a longer payload.
     */
    private int allowedGB;
    private Date validFrom;
    private Date validTo;
    /**
     * Validity and expiry are separate flags, so a key can be unexpired and still invalid, for
     * example when its signature does not match.
     */
    private boolean valid;
    private boolean expired;
    private String updateUsername;
    private String updatePassword;

    /**
     * Null gives false; the value is trimmed and compared without regard to case, so " Trial "
     * counts as a trial.
     */
    public static boolean isTrial(String computers) {
        return computers != null
            && TRIAL_COMPUTERS.equalsIgnoreCase(computers.trim());
    }

    /**
     * Only a positive count counts as a limit, so the default of 0, or any negative value, gives
     * false.
     */
    public boolean hasUserLimit() {
        return users > 0;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseFileContents() {
        return licenseFileContents;
    }

    public void setLicenseFileContents(String licenseFileContents) {
        this.licenseFileContents = licenseFileContents;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public LicenseEdition getEdition() {
        return edition;
    }

    public void setEdition(LicenseEdition edition) {
        this.edition = edition;
    }

    public String getComputers() {
        return computers;
    }

    public void setComputers(String computers) {
        this.computers = computers;
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public int getSubDevices() {
        return subDevices;
    }

    public void setSubDevices(int subDevices) {
        this.subDevices = subDevices;
    }

    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public int getAllowedGB() {
        return allowedGB;
    }

    public void setAllowedGB(int allowedGB) {
        this.allowedGB = allowedGB;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getUpdateUsername() {
        return updateUsername;
    }

    public void setUpdateUsername(String updateUsername) {
        this.updateUsername = updateUsername;
    }

    public String getUpdatePassword() {
        return updatePassword;
    }

    public void setUpdatePassword(String updatePassword) {
        this.updatePassword = updatePassword;
    }

    @Override
    public String toString() {
        // Lists only the email, computers, edition and the two flags; the key and the update
        // credentials are left out.
        return "LicenseKey [email=" + email + ", computers=" + computers
            + ", edition=" + edition + ", valid=" + valid + ", expired="
            + expired + "]";
    }
}
