package com.drarovan.web.tools.util;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Identifies one host by the hardware address of a network interface; the label and properties
 * only describe the host and take no part in equality.
 */
public final class HostId
{
	private final byte []			  mId;
	private final String			  mLabel;
	private final Map<String, String> mHostProperties;

	private HostId(final byte [] id, final String label, final Map<String, String> hostProperties)
	{
		mId = id;
		mLabel = label;
		mHostProperties = Collections.unmodifiableMap(new TreeMap<String, String>(hostProperties));
	}

	/**
	 * The id of this machine: the hardware address of its first physical, non-loopback interface
	 * by name; labelled with the host name and described by the operating system.
	 */
	public static HostId getLocalHostId() throws SocketException, CouldNotReadHostIdException
	{
		final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		interfaces.sort(Comparator.comparing(NetworkInterface::getName));
		for (final NetworkInterface ni : interfaces)
		{
			final byte [] address = ni.isLoopback() || ni.isVirtual() ? null : ni.getHardwareAddress();
			if (address == null || address.length == 0 || Arrays.equals(address, new byte[address.length])) continue;

			String label;
			try { label = InetAddress.getLocalHost().getHostName(); }
			catch (UnknownHostException e) { label = toHex(address); }

			final Map<String, String> properties = new TreeMap<String, String>();
			for (final String key : new String[] { "os.name", "os.version", "os.arch" })
			{
				properties.put(key, System.getProperty(key, ""));
			}
			properties.put("interface", ni.getName());
			return new HostId(address, label, properties);
		}
		throw new CouldNotReadHostIdException("no network interface with a hardware address");
	}

	/**
	 * Reads the byte form given by getByteArray, e.g. a host listed in an activation; the label is
	 * the id in hex and no properties are known.
	 */
	public static HostId fromBytes(final byte [] bytes) throws CouldNotReadHostIdException
	{
		if (bytes == null || bytes.length == 0) throw new CouldNotReadHostIdException("empty host id");
		return new HostId(bytes.clone(), toHex(bytes), Collections.<String, String>emptyMap());
	}

	public byte [] getByteArray() { return mId.clone(); }

	public String getLabel() { return mLabel; }

	public Map<String, String> getHostProperties() { return mHostProperties; }

	/**
	 * The properties as UTF-8 lines of key=value, sorted by key.
	 */
	public byte [] getHostPropertiesAsByteArray()
	{
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (final Map.Entry<String, String> e : mHostProperties.entrySet())
		{
			bos.writeBytes((e.getKey() + "=" + e.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return bos.toByteArray();
	}

	private static String toHex(final byte [] bytes)
	{
		final List<String> parts = new ArrayList<String>();
		for (final byte b : bytes) parts.add(String.format("%02x", b & 0xff));
		return String.join(":", parts);
	}

	@Override
	public boolean equals(final Object o)
	{
		return o instanceof HostId && Arrays.equals(mId, ((HostId) o).mId);
	}

	@Override
	public int hashCode() { return Arrays.hashCode(mId); }
}
