/*
 * Turns raw bytes from the meter into reports. receive queues bytes in a 1000-byte ring buffer, or
 * hands them to GattCharacteristic under TRIVIDIA_BLE. A polling thread in startProcessing feeds
 * one queued byte every 10 ms to the parser that ParserFactory picks for the protocol version.
 * parse frames bytes as 0x53, 0x4E, a length byte, a body and a checksum byte; each valid frame
 * goes to dispatch, which selects a command by buffer[3] and decodes its payload. All state is
 * static, so prepareProcessing must run before the polling thread starts.
 */
package com.dortano.ble;

import com.dortano.domain.BloodSugarData;
import com.dortano.cloud.CloudClient;
import com.dortano.cloud.SessionStore;
import com.dortano.d.AppKeys;
import com.dortano.handler.ErrorReporter;
import com.dortano.handler.SN_MainHandler;
import com.dortano.protocols.ParserFactory;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.utils.ByteUtils;
import com.dortano.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Each constant's code is matched against buffer[3] of a received frame.
 */
public enum ResponseCommand {
	
	HAND_CONNECT(8, (byte) 0x01),//回复协议握手命令长度为8
	 ERROR_STATE(6, (byte) 0x02),//状态出错，回复长度为6
	 PENDING_TEST(6, (byte) 0x03),//机器暂停测试，回复的命令长度为6
	 READ_CURRENT_RESULT(16, (byte) 0x04),//读取当前测试结果的返回长度为16
	 READ_HISTORY_RESULT(0xFF, (byte) 0x05),//读取历史测试结果的返回长度为0xFF
	 SETTING_TIME(0X10, (byte) 0x06),//设置时间的返回长度为0x10
	 READ_MACHINEID(16, (byte) 0x07),//读取机器ID的返回长度为0x10
	 CLEAR_HISTORY_DATAS(6, (byte) 0x08),//清空机器历史数据的返回长度为6
	 MODIFY_CORRECTION_CODE(6, (byte) 0x09),//修改校正码的返回长度为6
	 START_TEST(6, (byte) 0x0A),//手动开始测试返回长度为6
	 SHUTDOWN_MACHINE(6, (byte) 0x0B),//关闭机器
	 SHUTDOWN_BLUETOOTH(6, (byte) 0x0C),//关闭蓝牙
	 DATA_SYNC(0X10, (byte) 0x0E),//数据同步的返回长度为0x10
	 VALID_COMMAND(0xFF, (byte) 0xFF);//有效指令的返回长度为0xFF
 
	private final byte code;//命令码
	private final int length;//命令长度
	 
	public byte getCode() {
		return code;
	}
	
	private static ParseState state = ParseState.SYN_FE;//默认解析状态为固定头部
	/**
	 * Holds one frame from its length byte on: buffer[0] is the length, buffer[1..2] the sequence,
	 * buffer[3] the command code, payload from buffer[4].
	 */
	private static byte[] buffer = new byte[200];//200字节
	private static byte[] ringBuffer = new byte[1000];//1000字节
	/**
	 * readPos is advanced only by the polling thread and writePos only by receive; readPos equal
	 * to writePos means the ring is empty.
	 */
	private static volatile int readPos = 0;
	private static volatile int writePos = 0; 
	private static int bufLen = 0;
	
	private ResponseCommand(int length, byte code) {
		this.code = code;
		this.length = length;
	}
 
	/**
	 * Sums with byte overflow, i.e. modulo 256; for 06 00 01 0B 01 00 the result is 0x13.
	 */
	private static byte checksum(byte[] _buffer, int start, int len) {
		byte singalChecksum = 0;
		for(int i = start; i < start + len; i++)
			singalChecksum += _buffer[i];
		return singalChecksum;		
	}
	//校验数据包准确性
	private static boolean verifyAndDispatch(byte[] _buffer, int len) {
		// Only the low byte of len is compared; the result of dispatch does not change the return
		// value.
		byte length = (byte) len;
		if (length != _buffer[0])//	校验帧不通过
			return false;  
		else if (!dispatch(_buffer))
			;
		return true;
	}
	
	public static boolean isRunning() {
		return running;
	}
	
	/**
	 * startProcessing leaves its loop on its next check, and a receive waiting for room stops
	 * waiting.
	 */
	public static void stopProcessing() {
		running = false;
	}
	
	/**
	 * Empties the ring buffer and marks processing as running. The connection calls it before it
	 * starts the thread that runs startProcessing, so that bytes received in between are kept.
	 */
	public static void prepareProcessing() {
		running = true;
		writePos = 0;
		readPos = 0;
	}

	private static volatile boolean running = false;;//runing为true表示正在读取数据，通过轮询机制处理业务逻辑
	/**
	 * 通过轮询机制处理业务逻辑
	 */
	public static void startProcessing() {
		// Each pass sleeps 10 ms and then handles at most one byte, so a 20-byte frame takes at
		// least 200 ms to parse.
		while(running) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
			}
			
			processNext();//处理业务
		}
	}
  
	private static void  processNext(){
		if(readPos==writePos)
			return;

		// The byte is read before readPos moves; the wrap to 0 follows, so readPos stays in
		// 0..999.
		ParserFactory.getParser(AppKeys.protocolVersion).parse(ringBuffer[readPos++]);
		if (readPos >= ringBuffer.length)//缓冲区末尾
			readPos = 0;
	}
	
	/**
	 * datas为收到的字节数组；length为收到字节数组长度；uuid特征值的uuid
	 * @param datas
	 * @param len
	 * @param uuid
	 */
	public static void receive(byte[] datas, int len, String uuid) {  

    	LogUtil.log("SN_ReceiveLib",ByteUtils.toHexString(datas));

        if (!AppKeys.protocolVersion.equals(ProtocolVersion.TRIVIDIA_BLE)) {
        	// Waits while the free space is smaller than len; one slot is always kept empty. With
        	// readPos 10 and writePos 990, (10-990-1+1000)%1000 = 19 bytes are free. An interrupt
        	// stops the wait and the copy goes ahead.
        	while (running && len < ringBuffer.length
        			&& (readPos - writePos - 1 + ringBuffer.length) % ringBuffer.length < len) {
        		try {
        			Thread.sleep(10);
        		} catch (InterruptedException e) {
        			break;
        		}
        	}
        	// With writePos 990 and len 20, left = 10 and right = 10: bytes go to 990..999, then
        	// 0..9, and writePos becomes 10. When writePos + len equals 1000 exactly, this branch
        	// is skipped and writePos wraps to 0.
        	if (writePos + len < ringBuffer.length) {
        		System.arraycopy(datas, 0, ringBuffer, writePos, len);
        		writePos += len;
        	}
        	else {
        		int left = writePos + len - ringBuffer.length;
        		int right = len - left;
        		System.arraycopy(datas, 0, ringBuffer, writePos, right);
        		System.arraycopy(datas, right, ringBuffer, 0, left);
				writePos = left;
        	}
        } else {
    		GattCharacteristic.handleNotification(datas, uuid);
        }
    }   
	 
	public static byte lastValue = 0x00;
	/**
	 * 接受数据包
	 * @param value
	 */
	public static void parse(byte value) {
		 
			switch (state) {
			case SYN_FE://固定头部
				if (value != 0x53)
					return;			
				//如果value是0x53的话
				state = ParseState.SYN_VR;//版本号
				break;
			case SYN_VR:
				if (value != 0x4E)
					state = ParseState.SYN_FE;
				else				
					state = ParseState.LEN;

				break;
				
			case LEN://长度
				// value is a signed byte, so lengths 0x80 to 0xFF count as negative and are
				// rejected along with 0..3; accepted frames hold 4 to 127 bytes.
				if(value < 4)
					state = ParseState.SYN_FE;
				else{
					bufLen = 0;
					buffer[bufLen++] = value; 
					state = ParseState.PBODY;
				}
				break;
			case PBODY:
				buffer[bufLen++] = value; //正文   

				// bufLen starts at 1 after the length byte, so the body ends when the stored byte
				// count equals buffer[0], the length byte included.
				if (bufLen >= buffer[0])
					state = ParseState.CHKSUM;

				break;
				
			case CHKSUM: {
				// The state is reset first so the next byte starts a new frame whether or not the
				// checksum matches.
				state = ParseState.SYN_FE; 
				//校验检验码是否正确
				if (value != checksum(buffer, 0, bufLen))
					; // 检验码
				else { 
					//检验码正确
					sequence =  ((buffer[1] << 8) &0xff00) | (buffer[2]&0xff);//包序号
					verifyAndDispatch(buffer, bufLen);//校验帧并分发
				}
				break;
			}
			default:
				break;
		}


	}
	 
	private static int sequence = 0;

	/**
	 * 解析数据包
	 * @param _buffer
	 * @return
	 */
	private static boolean  dispatch(byte[] _buffer) {
		
		// Under WL_1 every frame received without authorization triggers a new auth request before
		// it is handled.
		if(AppKeys.protocolVersion == ProtocolVersion.WL_1 && SessionStore.isAuthorized() == false)
			CloudClient.requestAuth(null);
		
		ResponseCommand recordCommand = ResponseCommand.VALID_COMMAND;
		// A code not in the table leaves VALID_COMMAND, which takes the default branch and returns
		// false.
		for (ResponseCommand command : ResponseCommand.values()) {
			if (_buffer[3] == command.getCode()) {
				recordCommand = command;
				break;
			}
		}
		
		switch (recordCommand) {
		case HAND_CONNECT:
			// Payload bytes 4..7 must spell "CARE" to report 1, otherwise 0.
			if (_buffer[4] == (byte)'C' && _buffer[5] == (byte)'A'
			&&_buffer[6] == (byte)'R' && _buffer[7] == (byte)'E') {
				ErrorReporter.sendInt(0x2005,1);
			} else
				ErrorReporter.sendInt(0x2005,0);
			
			break;

		case ERROR_STATE: {
			byte errorCode = 0;
			// A buffer[4] of 1 adds 16 to buffer[5]: 01 03 reports 19.
			if (_buffer[4] == 1)
				errorCode += 16;
			ErrorReporter.sendInt(0x200d, (byte) (errorCode + _buffer[5]));
			break;
		}

		case PENDING_TEST:
			ErrorReporter.sendEmpty(0x200f);
			break;
			
		case READ_CURRENT_RESULT:
			float data = 0;
			
			Date date ;
			byte code = 0;
			float tem = 0;
			// 按帧长度区分数据格式
			if((_buffer[0]&0xff) == 0x10){

				byte[] result = new byte[12];
				System.arraycopy(_buffer, 4, result, 0, 12);
				
				// The Date(int...) constructor counts years from 1900 and months from 0, so a year
				// byte of 24 becomes 124 (2024) and month 1 becomes 0 (January).
				int year = (result[0]&0XFF) + 100;
				int month = (result[1]&0XFF);
				int day = (result[2]&0XFF);
				int hour = (result[3]&0XFF);
				int minute = (result[4]&0XFF);
				int second = (result[5]&0XFF);
				date =new Date(year, month - 1, day, hour, minute,second);
				// Big-endian reading in tenths: 0x00 0x5A is 90, giving 9.0.
				data =  (((result[6]&0XFF) << 8) + (result[7]&0XFF)) / 10.0f;
				code = result[11];	
				float hv=  (((result[9]&0XFF) << 8) + (result[10]&0XFF)) / 10.0f;
				tem = hv;

				
			} else if((_buffer[0]&0xff) == 0x0E){

				byte[] result = new byte[11];
				System.arraycopy(_buffer, 4, result, 0, 11);
				
				int year = (result[0]&0XFF) + 100;
				int month = (result[1]&0XFF);
				int day = (result[2]&0XFF);
				int hour = (result[3]&0XFF);
				int minute = (result[4]&0XFF);
				date =new Date(year, month - 1, day, hour, minute,0);
				data =  (((result[5]&0XFF) << 8) + (result[6]&0XFF)) / 10.0f;	
			}
			else if((_buffer[0]&0xff) == 0x12){
				byte[] result = new byte[14];
				System.arraycopy(_buffer, 4, result, 0, 14);
				
				
				int year = (result[0]&0XFF) + 100;
				int month = (result[1]&0XFF);
				int day = (result[2]&0XFF);
				int hour = (result[3]&0XFF);
				int minute = (result[4]&0XFF);
				int second = (result[5]&0XFF);
				date =new Date(year, month - 1, day, hour, minute,second);
				data =  (((result[6]&0XFF) << 8) + (result[7]&0XFF)) / 10.0f;
				float hv=  (((result[9]&0XFF) << 8) + (result[10]&0XFF)) / 10.0f;
				tem = hv;					
				int resultCode = (result[13]&0XFF);
				code = (byte) resultCode;
			} else {
				byte[] result = new byte[7];
				System.arraycopy(_buffer, 4, result, 0, 7);	
				
				int year = (result[0]&0XFF) + 100;
				int month = (result[1]&0XFF);
				int day = (result[2]&0XFF);
				int hour = (result[3]&0XFF);
				int minute = (result[4]&0XFF);
				date =new Date(year, month - 1, day, hour, minute,0);
				data =  (((result[5]&0XFF) << 8) + (result[6]&0XFF)) / 10.0f;
			}
			BloodSugarData bloodSugarData = new BloodSugarData();
			bloodSugarData.setCreatTime(date);
			bloodSugarData.setBloodSugarValue(data);
			bloodSugarData.setCode(code);
			bloodSugarData.setTemperature(tem);
			bloodSugarData.setIsHistory(String.valueOf(-1));
			ErrorReporter.sendSerializable(0x2006, bloodSugarData);
			
			try {
				// Blocks the calling thread for one second before saving; no other byte is parsed
				// on that thread meanwhile.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if( AppKeys.connectMode == 0 || AppKeys.connectMode == 3) 
				SessionStore.save(bloodSugarData,false, null);
			break;

		case READ_HISTORY_RESULT:
			ArrayList<BloodSugarData> bloodSugars = new ArrayList<BloodSugarData>();
			BloodSugarData bloodSugar = null;
			// A record total of 0 reports an empty list with cur and max 0.
			if(_buffer[4] == 0){
				bloodSugars.clear();
				SN_MainHandler.historyCallBack.onReceiveSucess(bloodSugars, 0, 0);
				break;
			}
			
			int max = _buffer[4];
			int cur = _buffer[5];
			
			byte[] datas;
			int length = 8;
			byte num;
			int off;
			
			// WL_WEIXIN_BLE carries one 14-byte record from offset 6 and reports cur plus one;
			// other versions carry buffer[6] records of 8 bytes from offset 7.
			if (AppKeys.protocolVersion == ProtocolVersion.WL_WEIXIN_BLE){
				length = 14;
				num = 1;
				off = 6;
				cur = cur + 1;
			} else {
				num = _buffer[6];
				off = 7;
			}
			
			datas = new byte[num * length];
			bloodSugars.clear();
			
			// With num 3 and length 8, 24 bytes are copied from buffer[7..30] and cut into three
			// records.
			System.arraycopy(_buffer, off, datas, 0, num * length);
			for (int i = 0; i < num; i++) {
				byte[] sub = new byte[length];
				System.arraycopy(datas, i * length, sub, 0, length);
				
				bloodSugar = parseHistoryRecord(sub);
				bloodSugars.add(bloodSugar);
			}
			// The callback hears the batch only when authorized, while saving depends only on
			// connectMode.
			if (SessionStore.isAuthorized() && SN_MainHandler.historyCallBack != null)
			SN_MainHandler.historyCallBack.onReceiveSucess(bloodSugars, cur, max);
			
			if( AppKeys.connectMode== 0 || AppKeys.connectMode == 3) {
				SessionStore.saveAll(bloodSugars,true, null);  
			}
			// The callback is cleared once the last batch (cur equal to max) is reported.
			if(cur == max) {
				SN_MainHandler.historyCallBack = null;
			}

			break;
		case SETTING_TIME:
			break;
			
		case READ_MACHINEID:
			
			byte[] byte_machineid = new byte[5];
			// Five bytes from buffer[11..15] are sent as they are under 0x2008.
			System.arraycopy(_buffer, 11, byte_machineid, 0, 5);
			int icomessage = (byte_machineid[0] & 0XFF);
			int idcardmessage = (byte_machineid[1] & 0XFF);
			int elecodemessage = (byte_machineid[2] & 0XFF);
			int autoorhand = (byte_machineid[3] & 0XFF);
			int bpmessage = (byte_machineid[4] & 0XFF);
			ErrorReporter.sendBytes(0x2008, byte_machineid);
			
			
			break;
			
		case CLEAR_HISTORY_DATAS:
			if(_buffer[5] == 1)
				ErrorReporter.sendInt(0x200a, 1);//清除data结果
			else
				ErrorReporter.sendInt(0x200a, 0);
			break;

		case MODIFY_CORRECTION_CODE:
			ErrorReporter.sendSerializable(0x200b, Byte.valueOf(_buffer[5]));
			break;
			
			
		case START_TEST:
			ErrorReporter.sendEmpty(0x2010);//开始测量
			break;
			
		case SHUTDOWN_MACHINE:
			if (_buffer[4] == 1) {
				ErrorReporter.sendInt(0x200c, 1);
			} else {
				ErrorReporter.sendInt(0x200c, 0);
			}

			break;
			
		case DATA_SYNC:
			float data1 = 0;
			int dataNum = 0;
			// date and data are the locals declared under READ_CURRENT_RESULT, since all cases
			// share one scope; both branches assign them before use.
			if((_buffer[0]&0xff) == 0x10){

				byte[] result = new byte[12];
				System.arraycopy(_buffer, 4, result, 0, 12);
				
				// Bytes 0..1 of the payload form a big-endian count set with setDataNum; the date
				// starts at result[2].
				dataNum = ((result[0] & 0XFF) << 8) + (result[1] & 0XFF);
				int year = (result[2]&0XFF) + 100;
				int month = (result[3]&0XFF);
				int day = (result[4]&0XFF);
				int hour = (result[5]&0XFF);
				int minute = (result[6]&0XFF);
				int second = (result[7]&0XFF);
				date =new Date(year, month - 1, day, hour, minute,second);
				data =  (((result[8]&0XFF) << 8) + (result[9]&0XFF)) / 10.0f;
			} else{
				byte[] result = new byte[10];
				System.arraycopy(_buffer, 4, result, 0, 10);	
				
				dataNum = ((result[0] & 0XFF) << 8) + (result[1] & 0XFF);
				int year = (result[2]&0XFF) + 100;
				int month = (result[3]&0XFF);
				int day = (result[4]&0XFF);
				int hour = (result[5]&0XFF);
				int minute = (result[6]&0XFF);
				date =new Date(year, month - 1, day, hour, minute);
				data =  (((result[7]&0XFF) << 8) + (result[8]&0XFF)) / 10.0f;
			}
			BloodSugarData bloodSugarData1 = new BloodSugarData();
			bloodSugarData1.setCreatTime(date);
			bloodSugarData1.setBloodSugarValue(data);
			bloodSugarData1.setIsHistory(String.valueOf(-1));
			bloodSugarData1.setDataNum(dataNum);
			ErrorReporter.sendSerializable(0x200e, bloodSugarData1);
			break;
		default:
			return false;
		}
		return true;
	}
	
	private static BloodSugarData parseHistoryRecord(byte[] data) {

		// Records longer than 8 bytes carry a seconds byte, which shifts the value bytes from 5..6
		// to 6..7.
		int length = data.length;
		boolean includeSec = length > 8;
		
		byte[] result = new byte[length];
		// Only the first 8 bytes are copied; the rest of a 14-byte record is never read.
		System.arraycopy(data, 0, result, 0, 8);
		int year = (result[0]&0XFF) + 100;
		int month = (result[1]&0XFF);
		int day = (result[2]&0XFF);
		int hour = (result[3]&0XFF);
		int minute = (result[4]&0XFF);
		Date date;
		int byte1, byte2;
		if (includeSec) {
			int second = (result[5]&0XFF);
			date =new Date(year, month - 1, day, hour, minute, second);
			byte1 = result[6]&0XFF;
			byte2 = result[7]&0XFF;
		} else {
			date =new Date(year, month - 1, day, hour, minute);
			byte1 = result[5]&0XFF;
			byte2 = result[6]&0XFF;
		}
		// The value is big-endian in tenths; the record is marked as history with "1", where live
		// results use "-1".
		float value = (float) (( (byte1<< 8) + byte2) / 10.0);
		BloodSugarData bloodSugar = new BloodSugarData();
		bloodSugar.setCreatTime(date);
		bloodSugar.setBloodSugarValue(value);
		bloodSugar.setIsHistory(String.valueOf(1));
		return bloodSugar;
	
	}
	
}
