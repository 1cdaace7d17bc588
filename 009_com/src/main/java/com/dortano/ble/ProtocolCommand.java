/*
 * Reassembles request frames from a byte stream that arrives one byte at a time through parse,
 * then acts on each recognized request. A frame is a 0xFE byte, a 0x01 byte, a big-endian 16-bit
 * length that includes the eight header bytes, a 16-bit command code, a 16-bit sequence number and
 * length minus 8 body bytes. Parser state, the partial body and the last sequence are static and
 * shared by every constant, so one stream's bytes must arrive in order. dispatch answers auth
 * requests or decodes protobuf bodies and passes them on to ReportSender.
 */
package com.dortano.ble;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dortano.cloud.CloudClient;
import com.dortano.cloud.SessionStore;
import com.dortano.e.EisMessage;
import com.dortano.e.ManufactureEnvelope;
import com.dortano.utils.ByteUtils;
import com.dortano.utils.LogUtil;

public enum ProtocolCommand {

	REQ_AUTH(0x2711), // 认证
	REQ_SENDDATA(0x2712), // 发送血糖
	REQ_INIT(0x2713),
	RESQ_AUTH(0x4E21), 
	RESQ_SENDDATA(0x4E22), 
	RESQ_INIT(0x4E23), 
	ECI_PUSH_DATA(0x7531),
	VALID_COMMAND(0xFFFF);

	private int code;

	ProtocolCommand(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	private static ProtocolParseState parseState = ProtocolParseState.SYN_FE;
	
	private static byte[] buffer = new byte[200];
	private static int index = 0;
	private static int length = 0;
	private static int sequence = 0;
	private static ProtocolCommand currentCommand = ProtocolCommand.VALID_COMMAND;
	
	/**
	 * Linear search over the constants; an unknown code maps to VALID_COMMAND, which dispatch
	 * ignores.
	 */
	private static ProtocolCommand commandFromCode(int code) {
		for (ProtocolCommand command : ProtocolCommand.values()) {
			if (code == command.getCode())
				return command;
		}
		return ProtocolCommand.VALID_COMMAND;
	}
	
	public static void parse(byte value) {
		
		switch (parseState) {
		case SYN_FE:
			if (value != (byte) 0xfe) 
				return;			
			parseState = ProtocolParseState.SYN_VR;
			break;
		case SYN_VR:
			if (value != (byte) 0x01)
				parseState = ProtocolParseState.SYN_FE;
			else				
				parseState = ProtocolParseState.LEN;
			break;
		case LEN:
			// index counts the two length bytes, high byte first; 0x00 then 0x0C gives length 12,
			// meaning 4 body bytes.
			++index;
			if (index == 1)
				length = (value & 0xff);
			else if (index == 2) {
				index = 0;
				length = ((length & 0xff) << 8) + (value & 0xff);
				
				// Drops lengths shorter than the header or whose body would not fit the 200-byte
				// buffer, and waits for the next 0xFE.
				if (length < 8 || length - 8 > buffer.length) {
					parseState = ProtocolParseState.SYN_FE;
					break;
				}
				
				parseState = ProtocolParseState.CMDID;
			}
			break;
		case CMDID:
			++index;
			if (index == 1)
				sequence = (value & 0xff);
			else if (index == 2) {
				index = 0;
				// sequence briefly holds the command code's high byte and is cleared here so NSEQ
				// starts from zero.
				int cmdcode = ((sequence & 0xff) << 8) + (value & 0xff);
				sequence = 0;
				currentCommand = commandFromCode(cmdcode);
				parseState = ProtocolParseState.NSEQ;
			}
			break;
		case NSEQ:
			++index;
			if (index == 1)
				sequence = (value & 0xff);
			else if (index == 2) {
				index = 0;
				sequence = ((sequence & 0xff) << 8) + (value & 0xff);
				index = 0;
				// A header-only frame (length 8) is dispatched at once with a body length of 0.
				if (length == 8) {
					parseState = ProtocolParseState.SYN_FE;
					dispatch(buffer, 0);
				} else
					parseState = ProtocolParseState.PBODY;
			}
    		break;
		case PBODY:
			if (index >= buffer.length) {
				parseState = ProtocolParseState.SYN_FE;
				index = 0;
				break;
			}
			buffer[index++] = value;
			// The frame ends when index reaches the body size; index is reset after dispatch so
			// the next body is stored from offset 0.
			if (index == length - 8) {
				parseState = ProtocolParseState.SYN_FE;
				dispatch(buffer, index);
				index = 0;
			}
			break;
		default:
			break;
		}
	}
	
	private static void dispatch(byte[] buffer, int ql) {
		
		// Only buffer[0..ql) belongs to this frame; later bytes may be left over from earlier
		// frames.
		switch(currentCommand) {
		case REQ_AUTH:
			LogUtil.log("SN_ReceiveProtobufLib", ByteUtils.toHexString(buffer));
			if (SessionStore.isAuthorized()) 
				ReportSender.sendAuthReport(sequence); 
			else 
				CloudClient.requestAuth(sequence); 
			break;

		case REQ_SENDDATA:
			try {
				// The body is copied to an exact-length array because parseFrom reads the whole
				// array; a decode failure is printed and the frame is dropped.
				byte[] testBuffer = new byte[ql];
				System.arraycopy(buffer, 0, testBuffer, 0, ql);
				
				ManufactureEnvelope pushData = ManufactureEnvelope.parseFrom(testBuffer);
				ReportSender.sendBytes(pushData.getData().toByteArray());
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
			break;
		case REQ_INIT:
			try {
				byte[] testBuffer = new byte[ql];
				System.arraycopy(buffer, 0, testBuffer, 0, ql);
				EisMessage initRequest = EisMessage.parseFrom(testBuffer);

				byte[] send = initRequest.getPayload().toByteArray();
				ReportSender.sendInitReport(send, sequence);
				
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		
	}
}
