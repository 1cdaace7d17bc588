package com.dortano.handler;

/**
 * Connection lifecycle: idle, searching, pairing, connecting, connected, disconnecting.
 */
enum DeviceState {
    STATE_NON, //空闲状态
    STATE_SEARCHING, //搜寻状态
    STATE_PAIRING, //配对
    STATE_CONNECTING,//连接
    STATE_CONNECTED, //已连接
    STATE_DISCONNECTING //断开连接
}
