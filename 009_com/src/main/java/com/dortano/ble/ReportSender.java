/*
 * Frames protobuf messages with an 8-byte header: 0xFE, 0x01, a two-byte big-endian total length
 * that includes the header, a two-byte command id and a two-byte message number. sendPacket puts
 * auth and init packets straight into MeterCommand's shared send buffer. encodeFrame instead wraps
 * a meter frame in a ManufactureRequest, puts 'u', '1' in the command-id slot and a zero message
 * number, and returns it for MeterCommand to buffer. sendBytes runs the other way, passing
 * received bytes to ResponseCommand.parse.
 */
package com.dortano.ble;

import com.dortano.e.DeviceCommand;
import com.dortano.e.DeviceConfig;
import com.dortano.e.EmptyRequest;
import com.dortano.e.ManufactureRequest;
import com.dortano.e.ServiceType;
import com.dortano.e.SessionEnvelope;
import com.dortano.utils.ByteUtils;
import com.dortano.utils.LogUtil;

import java.util.zip.CRC32;

public enum ReportSender {

    //微信需要数据
    RESQ_AUTH(20001),//设备身份验证
    RESQ_SENDDATA(20002),//发送数据
    RESQ_INIT(20003),//设备初始化
    ECI_PUSH_DATA(30001),
    VALID_COMMAND(0xFFFF);

    private int code;

    ReportSender(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Worked header: a 10-byte payload under RESQ_AUTH (20001 = 0x4E21) gives length 18, so bytes
     * 2 to 5 are 0x00, 0x12, 0x4E, 0x21; lengths above 0xFFFF keep only their low 16 bits.
     */
    private static boolean sendPacket(ReportSender command, byte[] contents, int mMsgID) {
        int commandCode = command.getCode();
        if (contents == null) {
            return false;
        }
        int length = 8 + contents.length;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFE;       //预定义的1个字节
        frame[1] = (byte) 0x01;       //预定义的1个字节
        frame[2] = (byte) ((length >> 8) & 0xFF);  //两个字节的包长度,包括包头
        frame[3] = (byte) (length & 0xFF);
        frame[4] = (byte) ((commandCode >> 8) & 0xFF);   //命令ID，2个字节
        frame[5] = (byte) (commandCode & 0xFF);
        frame[6] = (byte) ((mMsgID >> 8) & 0xFF);  //两个字节的消息序号
        frame[7] = (byte) (mMsgID & 0xFF);
        for (int i = 0; i < length - 8; i++) {
            frame[8 + i] = contents[i];
        }
        MeterCommand.addSendBuffer(frame, frame.length);
        LogUtil.log("SN_ReportProtoBufLib", ByteUtils.toHexString(frame));

        return true;
    }

    /**
     * Builds a SessionEnvelope with device config id 0 and the device id, and sends it as
     * RESQ_AUTH under the caller's message number; any exception is printed and swallowed.
     */
    public static void sendAuthReport(int mMsgID) {
        try {
            String strDevID = "";
            com.google.protobuf.ByteString devId = com.google.protobuf.ByteString.copyFrom(strDevID, "UTF-8");      //deviceid
            SessionEnvelope authRequest = SessionEnvelope.newBuilder()
                    .setDeviceConfig(DeviceConfig.newBuilder().setId(0).build())
                    .setDeviceId(devId)
                    .build();

            LogUtil.log("SN_ReportProtoBufLib", authRequest.toByteArray() + "");


            if (sendPacket(ReportSender.RESQ_AUTH, authRequest.toByteArray(), mMsgID)) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void sendInitReport(byte[] resp, int mMsgID) {
        try {
            int controlBits = 0x1234;
            int magicNum = 0x5678;
            CRC32 crc = new CRC32();
            crc.update(resp);
            // The CRC32 of resp cast to int keeps the low 32 bits and can be negative; a null resp
            // throws inside the try and is only printed.
            int magicNumCRC = (int) crc.getValue();

            DeviceCommand initRequest = DeviceCommand.newBuilder()
                    .setControlBits(controlBits)
                    .setMagicNum(magicNum)
                    .setMagicNumCrc(magicNumCRC)
                    .setDeviceConfig(DeviceConfig.newBuilder().setId(0))
                    .build();

            if (sendPacket(ReportSender.RESQ_INIT, initRequest.toByteArray(), mMsgID)) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds every byte to the meter frame parser one by one, in order; a null array throws.
     */
    public static void sendBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++)
            ResponseCommand.parse(bytes[i]);
    }

    /**
     * Unlike sendPacket this does not buffer its result; MeterCommand.sendFrame passes it to
     * addSendBuffer. A 30-byte protobuf message gives length 38, written as 0x00, 0x26.
     */
    public static byte[] encodeFrame(byte[] content) {
        ManufactureRequest upload = ManufactureRequest.newBuilder()
                .setHeader(EmptyRequest.newBuilder().build())
                .setData(com.google.protobuf.ByteString.copyFrom(content))
                .setType(ServiceType.EDDT_manufatureSvr)
                .build();
        byte[] frameContent = upload.toByteArray();
        int length = frameContent.length + 8;
        byte[] sendFrame = new byte[length];
        sendFrame[0] = (byte) 0xFE;       //预定义的1个字节
        sendFrame[1] = (byte) 0x01;       //预定义的1个字节
        sendFrame[2] = (byte) ((length & 0xFFFF) >> 8);  //两个字节的包长度,包括包头
        sendFrame[3] = (byte) (length & 0xFF);
        sendFrame[4] = (byte) 'u';
        sendFrame[5] = (byte) '1';
        sendFrame[6] = (byte) 0;
        sendFrame[7] = (byte) 0;
        System.arraycopy(frameContent, 0, sendFrame, 8, frameContent.length);
        LogUtil.log("SN_ReportProtoBufLib", ByteUtils.toHexString(sendFrame));
        return sendFrame;
    }
}
