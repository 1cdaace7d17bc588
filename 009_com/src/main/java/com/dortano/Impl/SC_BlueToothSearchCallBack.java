/*
 * Abstract callback that is handed scan results of type T during a search.
 */
package com.dortano.Impl;

public abstract class SC_BlueToothSearchCallBack<T> {
    public abstract void onBlueToothSeaching(T scanResult);
}
