package com.telmeno.naosdk.api;

/**
 * The region an enter or exit callback is about.
 */
public final class CRegionData {
    /*package*/ final int regionId;

    public CRegionData(int regionId) {
        this.regionId = regionId;
    }

    public int getRegionId() {
        return regionId;
    }
}
