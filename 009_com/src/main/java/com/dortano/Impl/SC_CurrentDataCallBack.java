/*
 * Abstract callback with separate hooks for received readings, synchronised readings and status
 * changes.
 */
package com.dortano.Impl;

public abstract class SC_CurrentDataCallBack<T> {

    public abstract void onReceiveSucess(T bloodSugarData);

    public abstract void onReceiveSyncData(T bloodSugarData);

    public abstract void onStatusChange(int status);

}
