package com.dortano.ble;

enum ParseState {
	SYN_FE,   //固定头部
	SYN_VR,   //版本号
	LEN,      //数据包的长度
	PBODY,    //数据的具体内容
	CHKSUM;   //校验和
}
