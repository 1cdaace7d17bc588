/*
 * One license entry of an activation, built by XStream from a license element, with a label, an
 * edition and a version number.
 */
package com.drarovan.web.tools.activation;

/**
 * A license within the activation.
 */
public class ActivationLicense
{
    /**
     * Third key chunk, placed after ActivationHost.KB and before ActivationReader.KB when the
     * reader assembles the public key.
     */
    protected static final int[] KB = new int[]
    {
            -95, 102, -68, -100, 80, -30, 86, -119, -126, -21, -80, 126, -8, -18, -59, 47,
            39, 21, -115, -77, -42, -51, -84, 70, -14, -53, 100, 107, -95, -51, 1, 16, 58, -115, 77, 7, -98, -59, -60,
            51, 46, -35, -6, -115, -37, -77, 67, -82, -86, 41, 117, -11, 4, 72, -6, -19, 39, 86, 69, -119, 31, -114,
            -117, 46, -74, -13, -124, -61, -11, -6, -43, 62, -107
    };

    public static final String ENTITY = "license";

    String mLabel;

    String mEdition;

    /**
     * A primitive int, so a missing version element leaves it at zero.
     */
    int mVersion;

    /**
     * @return the label
     */
    public final String getLabel()
    {
        return mLabel;
    }

    /**
     * @return the edition
     */
    public final String getEdition()
    {
        return mEdition;
    }

    /**
     * @return the version
     */
    public final int getVersion()
    {
        return mVersion;
    }

}
