/*
 * One host entry of an activation, read from XML under the element name host and holding the host
 * id bytes.
 */
package com.drarovan.web.tools.activation;

/**
 * A host within the activation.
 * 
 */
public class ActivationHost
{
    /**
     * Second key chunk, which ActivationReader appends after Activation.KB.
     */
    protected static final int[] KB = new int[]
    {
            -13, -82, 85, -73, -36, -75, -70, -34, 62, 18, -76, 61, -10, 14, -19, 38, 71, 38,
            -28, 83, -43, -112, 104, -73, -121, 21, 40, -38, -122, 90, -105, -4, 73, 99, -102, 103, -97, 98, -44, -47,
            -91, -9, 123, -87, 120, 47, -52, 96, -44, -56, 117, 38, 107, -13, -7, -57, -5, 90, -61, -108, -35, 52, 47,
            20, -12, -112, 108, -14, -49, -32, 13, -92, -117
    };

    public static final String ENTITY = "host";

    byte[] mHostId;

    /**
     * @return the hostId
     */
    public byte[] getHostId()
    {
        // Returns the stored array itself, so a caller can change the id held here.
        return mHostId;
    }

}
