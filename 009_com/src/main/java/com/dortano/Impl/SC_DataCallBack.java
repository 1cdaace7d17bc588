/*
 * Abstract callback that gets a data item with two int counters, all and index, plus status codes.
 */
package com.dortano.Impl;

public abstract class SC_DataCallBack<T> {

    public abstract void onReceiveSucess(T data, int all, int index);

    public abstract void onStatusChange(int code);
}
