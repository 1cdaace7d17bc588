package com.dortano.d;

import com.dortano.protocols.ProtocolVersion;

/**
 * Settings of the SDK, set by initSDK: the meter protocol, the keys read from the host manifest,
 * the connect mode (1 and 2 pick the transport per device; 0 and 3 also store and upload readings)
 * and the auth mode (1 needs no cloud auth, 3 keeps an auth for good, others honour its expiry).
 */
public class AppKeys {
	public static ProtocolVersion protocolVersion = ProtocolVersion.WL_WEIXIN;
	public static String accessKey = null;
	public static String secretKey = null;
	public static int connectMode = 0;
	public static int authMode = 0;
}
