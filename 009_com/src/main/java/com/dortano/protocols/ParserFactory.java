package com.dortano.protocols;

import com.dortano.ble.ProtocolCommand;
import com.dortano.ble.ResponseCommand;

/**
 * Gives the parser that received bytes are fed to, one at a time: WL_1 meters send bare "SN"
 * frames, the Weixin versions wrap them in 0xFE 0x01 packets, and TRIVIDIA_BLE readings arrive as
 * GATT notifications instead, so its bytes are dropped.
 */
public class ParserFactory {

	public interface Parser {
		void parse(byte value);
	}

	public static Parser getParser(ProtocolVersion version) {
		switch (version) {
		case WL_1:
			return ResponseCommand::parse;
		case TRIVIDIA_BLE:
			return value -> {
			};
		default:
			return ProtocolCommand::parse;
		}
	}
}
