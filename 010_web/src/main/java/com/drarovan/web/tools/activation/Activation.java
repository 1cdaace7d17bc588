/*
 * Holds the root of an activation decoded by ActivationReader: owner name fields, a shared flag
 * and lists of licenses, trials and hosts. XStream sets the package-private fields directly, and
 * the getters hand out read-only views of the lists.
 */
package com.drarovan.web.tools.activation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the root of the activation.
 * 
 */
public class Activation
{
    /**
     * First chunk of the RSA public key that ActivationReader builds by concatenating the KB
     * arrays of Activation, ActivationHost, ActivationLicense and itself, in that order.
     */
    protected static final int[] KB = new int[]
    {
            48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3,
            -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1, 0, -48, 38, 34, 46, 82, 78, -108, -86, -16, -122, -30, 125,
            -7, 68, 7, 48, 66, 71, 31, 59, -111, 115, -53, -10, 20, -21, -71, -22, 46, 109, -5, -59, -39, -47, 31, -82,
            -39, 92, 16, 99
    };

    /**
     * XML element name that ActivationReader aliases to this class.
     */
    public static final String ENTITY = "activation";

    String mUsername;

    String mFullName;

    boolean mShared;

    List<ActivationLicense> mLicenses = new ArrayList<ActivationLicense>();

    List<ActivationTrial> mTrials = new ArrayList<ActivationTrial>();

    List<ActivationHost> mHosts = new ArrayList<ActivationHost>();

    /**
     * @return the username
     */
    public final String getUsername()
    {
        return mUsername;
    }

    /**
     * @return the fullName
     */
    public final String getFullName()
    {
        return mFullName;
    }

    /**
     * @return the licenses
     */
    public final List<ActivationLicense> getLicenses()
    {
        // Wraps the live list read-only, so callers cannot add or remove licenses.
        return Collections.unmodifiableList(mLicenses);
    }

    /**
     * @return the trials
     */
    public final List<ActivationTrial> getTrials()
    {
        return Collections.unmodifiableList(mTrials);
    }

    /**
     * @return the hosts
     */
    public final List<ActivationHost> getHosts()
    {
        return Collections.unmodifiableList(mHosts);
    }

    /**
     * @return the shared
     */
    public final boolean isShared()
    {
        return mShared;
    }
}
