package com.drarovan.web.tools.activation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A trial within the activation.
 * 
 */
public class ActivationTrial
{
    /**
     * This class has no KB chunk; only the other three model classes and ActivationReader supply
     * key bytes.
     */
    public static final String ENTITY = "trial";

    /**
     * XStream fills these fields; the dates stay null if the XML leaves them out.
     */
    int mVersion;

    Date mStartDate;

    Date mEndDate;

    /**
     * Host ids as raw byte arrays, compared with the ActivationHost ids.
     */
    List<byte[]> mHosts = new ArrayList<byte[]>();

    /**
     * @return the version
     */
    public final int getVersion()
    {
        return mVersion;
    }

    /**
     * @return the startDate
     */
    public final Date getStartDate()
    {
        return mStartDate;
    }

    /**
     * @return the endDate
     */
    public final Date getEndDate()
    {
        return mEndDate;
    }

    /**
     * @return the hosts
     */
    public final List<byte[]> getHosts()
    {
        // A read-only list view, but the byte arrays inside it can still be changed.
        return Collections.unmodifiableList(mHosts);
    }

}
