/*
 * Gathers Wi-Fi scan results as a set of access points keyed by BSSID and serializes them in two
 * ways. toBytes builds a compact byte record, and the Parcelable methods carry the timestamp and
 * per-access-point fields between Android components. AccessPoint.load converts each scan result:
 * it normalizes the BSSID and derives the channel and a three-state security code.
 */
package com.telmeno.models;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class WifiMeasurement extends Measurement implements Parcelable
{
    static final int classHash = WifiMeasurement.class.hashCode();
	
	/**
	 * Inner (non-static) class, so each instance needs an enclosing WifiMeasurement. Equality,
	 * hash and ordering all use bssid alone, so the TreeSet holds one access point per BSSID.
	 */
	public class AccessPoint implements Comparable
	{
		public int channel;
		public int frequency;
		public String ssid;
		public String bssid;
		public int rssi;
		public int security;
		public AccessPoint()
		{
			this.reset();
		}
		public AccessPoint(ScanResult res)
		{
			this.reset();
			this.load(res);
		}
		private void reset()
		{
			this.channel = 0;
			this.frequency = 0;
			this.ssid = "";
			this.bssid = "";
			this.rssi = 0;
			// 2 stands for unknown security, 0 for open and 1 for secured, as set in load.
			this.security = 2;
		}
		public void load(ScanResult res)
		{
			if (res == null)
				return;
			this.frequency = res.frequency;
			this.channel = frequencyToChannel(res.frequency);
			this.ssid = res.SSID;
			// Colons are removed and the result is cut to 12 characters, so "aa:bb:cc:dd:ee:ff"
			// becomes "aabbccddeeff"; a shorter BSSID makes substring throw.
			this.bssid = res.BSSID.replaceAll(":", "").substring(0, 12);
			this.rssi = res.level;
			// getSecurity returns "Open" only when none of WEP, WPA or WPA2 appears, so any of
			// those maps to 1.
			if (getSecurity(res) == null) this.security = 2;
			else {
				boolean open = getSecurity(res).contains("Open");
				this.security = open ? 0 : 1;
			}
		}
		@Override
		public int hashCode() {
			return bssid.hashCode();
		}
		@Override
		public boolean equals(Object object) {
			return object instanceof AccessPoint && bssid.equals(((AccessPoint) object).bssid);
		}
		public int compareByBssid(AccessPoint another) {
			return bssid.compareTo(another.bssid);
		}
		public int compareTo(Object another) {
			return compareByBssid((AccessPoint) another);
		}
	}
    /**
     * Ordered by bssid through compareTo; adding a second access point with a BSSID already
     * present leaves the first one in place.
     */
    private TreeSet<AccessPoint> accessPoints = new TreeSet<AccessPoint>();
    private long timestamp;
    private long scanTime;
    private String description;
    
    
    public WifiMeasurement()
    {
        super();
    	this.reset();
    }
    
    public WifiMeasurement(Parcel in)
    {
    	// this() resets every field first, so reading starts from an empty set.
    	this();
        this.readAccessPoints(in);
    }
    
    private void reset()
    {
    	this.timestamp = 0;
        this.scanTime = 0;
        this.accessPoints.clear();
    	this.description = "";
    }
    	
    /**
     * Results accumulate with earlier ones rather than replacing them, and timestamp and scanTime
     * change only when the list is non-null.
     */
    public void addScanResults(List<ScanResult> results, long timestamp, long scanTime)
    {
        if (results != null)
        {
            for (int i=0; i<results.size(); ++i)
                this.accessPoints.add(new AccessPoint(results.get(i)));
        	this.timestamp = timestamp;
        	this.scanTime = scanTime;
        }
    }
    
    public int size()
    {
    	return this.accessPoints.size();
    }
    
    public Iterator<AccessPoint> accessPointIterator()
    {
    	return this.accessPoints.iterator();
    }

    public byte[] toBytes() {
        // Only a starting capacity for the stream, which grows as needed.
        int size = accessPoints != null ? accessPoints.size() * 51 : 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(12 + size);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Layout: scanTime (8 bytes) and count (4), then for each access point 12 BSSID bytes,
            // a 2-byte SSID length, the SSID, a channel byte, a 2-byte absolute RSSI and a
            // security byte.
            dos.writeLong(scanTime);
            if (accessPoints != null) {
                dos.writeInt(accessPoints.size());
                AccessPoint ap;
                Iterator<AccessPoint> it = accessPointIterator();
                while (it.hasNext()) {
                    ap = it.next();
                    if (ap instanceof AccessPoint) {
                        dos.writeBytes(ap.bssid);         // 12 hex characters
                        // The shortened name is stored back into the access point, so later
                        // parceling also sees the 32-character version.
                        if (ap.ssid.length() > 32) ap.ssid = ap.ssid.substring(0, 32);  // max is 32 characters
                        dos.writeShort((short)ap.ssid.length());
                        dos.writeBytes(ap.ssid);          // size == N
                        // Only the low 8 bits are written; channel 165 still fits as an unsigned
                        // byte.
                        dos.writeByte(ap.channel);
                        // An RSSI of -67 is written as 67.
                        dos.writeShort((short) Math.abs(ap.rssi));
                        dos.writeByte(ap.security);
                    }
                }
            } else {
                dos.writeInt(0);
            }
            dos.flush();
            dos.close();
        } catch (IOException e) {
            return null;
        }
        return baos.toByteArray();
    }
    
    /**
     * Maps a frequency in MHz to a channel, e.g. 2437 gives round(30*0.2)=6 and 5240 gives
     * 60/20*4+36=48; values below each band snap to its first channel and above 5825 give 0.
     */
    public static int frequencyToChannel(int freq) {
	    if (freq <= 2412)
	    	return 1;
	    if (freq <= 2474)
	    	return Math.round((freq - 2407) * 0.2F);   // Channel 1 - 13
	    if (freq <= 2484)
	    	return 14;
	    if (freq <= 5180)
	    	return 36;
	    if (freq <= 5320)
	    	return (freq - 5180) / 20 * 4 + 36;   // Channel 36 - 64
	    if (freq <= 5500)
	    	return 100;
	    // For example, 5745 MHz gives 745 / 5 = 149.
	    if (freq <= 5825)
	    	return (freq - 5000) / 5;   // Channel 100 - 165
	    return 0;
	}  
    /**
     * Has the same effect as the private reset used by the constructors.
     */
    public void clear()
    {
    	this.description = "";
        this.timestamp = 0;
        this.scanTime = 0;
        this.accessPoints.clear();
    }
	/**
	 * No special contents such as file descriptors are parceled.
	 */
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readAccessPoints exactly. scanTime, description and frequency
        // are not parceled, so they read back as 0, empty and 0.
        dest.writeLong(this.timestamp);
		dest.writeInt(this.size());
		for (AccessPoint ap : accessPoints) {
			dest.writeString(ap.ssid);
			dest.writeString(ap.bssid);
			dest.writeInt(ap.rssi);
			dest.writeInt(ap.channel);
			dest.writeInt(ap.security);
		}
	}
	
	private void readAccessPoints(Parcel in) {
		this.accessPoints.clear();
        this.timestamp = in.readLong();
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
			AccessPoint ap = new AccessPoint();
			ap.ssid = in.readString();
			ap.bssid = in.readString();
			ap.rssi = in.readInt();
			ap.channel = in.readInt();
			ap.security = in.readInt();
			this.accessPoints.add(ap);
		}
	}
	
 	/**
 	 * Checks WPA2, then WPA, then WEP and returns the first found; because "WPA2" contains "WPA",
 	 * checking WPA2 first keeps it apart. Null capabilities give null.
 	 */
 	public static String getSecurity(ScanResult scanResult) {
 		if (scanResult.capabilities == null)
 			return null;
 		String capabilities = scanResult.capabilities;
 		String[] securities = { "WEP", "WPA", "WPA2" };
 		for (int i = securities.length - 1; i >= 0; i--) {
 			if (capabilities.contains(securities[i])) {
 				return securities[i];
 			}
 		}
 		return "Open";
 	}
	public static final Parcelable.Creator<WifiMeasurement> CREATOR = new Parcelable.Creator<WifiMeasurement>() {
		public WifiMeasurement createFromParcel(Parcel in) {
			return new WifiMeasurement(in);
		}

		public WifiMeasurement[] newArray(int size) {
			return new WifiMeasurement[size];
		}
	};
}
