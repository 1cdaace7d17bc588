/*
 * Abstract callback that reports a connection attempt's result as an int status.
 */
package com.dortano.Impl;

public abstract class SC_BlueToothCallBack {

    public abstract void onConnectFeedBack(int status);
}
