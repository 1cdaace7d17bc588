package com.dortano.ble;

public enum ProtocolParseState {
	SYN_FE,   //固定头部
	SYN_VR,   //版本号
	LEN,      //数据包的长度
	CMDID,	  //命令ID
	NSEQ,	  //包序列号
	PBODY,    //数据的具体内容
	CHKSUM;   //校验和
}
