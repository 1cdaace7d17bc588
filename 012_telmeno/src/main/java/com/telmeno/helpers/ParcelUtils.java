/*
 * Stores a boolean in a Parcel as one byte, 1 or 0; reading treats any nonzero byte as true.
 */
package com.telmeno.helpers;

import android.os.Parcel;

public final class ParcelUtils 
{
	public static final void writeBoolean(final Parcel parcel, final boolean value)
	{
		final byte asByte = (byte)(value ? 1 : 0);
		parcel.writeByte(asByte);
	}
	
	public static final boolean readBoolean(final Parcel parcel)
	{
		final byte asByte = parcel.readByte();
		return asByte != 0;
	}
}
